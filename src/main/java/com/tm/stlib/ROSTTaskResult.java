/*
 * Base result of a speed-test task: start and end environment snapshots, a timestamp and a
 * validity flag, all set by package code through package-private fields. Subclasses build their
 * toString on this text and append their own lines after it.
 */
package com.tm.stlib;

import java.util.Date;

public class ROSTTaskResult
{
	ROEnvironment		environmentStart;
	ROEnvironment		environmentEnd;
	long				timestamp;
	boolean				valid;

	public boolean isValid()
	{
		return this.valid;
	}

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public ROEnvironment getEnvironmentStart()
	{
		return this.environmentStart;
	}

	public ROEnvironment getEnvironmentEnd()
	{
		return this.environmentEnd;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The timestamp is read as epoch milliseconds and printed in Date's default format.
		sb.append("timestamp: ").append(new Date(this.timestamp));
		sb.append("\n").append("valid: ").append(this.valid);
		// A missing snapshot prints N/A in place of its block.
		sb.append("\n").append("Env start: \n").append(this.environmentStart != null ? this.environmentStart.toString() : "N/A");
		sb.append("\n").append("Env end: \n").append(this.environmentEnd != null ? this.environmentEnd.toString() : "N/A");
		return sb.toString();
	}
}
