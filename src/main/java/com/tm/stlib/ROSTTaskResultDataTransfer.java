/*
 * Adds average and best-50 throughput to a task result; a value of zero or below counts as not
 * measured, so its getter returns null and toString prints N/A.
 */
package com.tm.stlib;

public class ROSTTaskResultDataTransfer extends ROSTTaskResult
{
	double	throughputAverage;
	double	throughputBest50;
	
	public Double getThroughputAverage() {
		return throughputAverage > 0 ? Double.valueOf(throughputAverage) : null;
	}
	
	public Double getThroughputBest50() {
		return throughputBest50 > 0 ? Double.valueOf(throughputBest50) : null;
	}
	
	@Override
	public String toString() {
		// The base fields come first, then the two throughput lines labelled in KBits.
		String inh = super.toString();
		StringBuilder sb = new StringBuilder();
		sb.append(inh);
		sb.append("\n").append("Throughput [KBits]: ");
		if (throughputAverage > 0) {
			sb.append(throughputAverage);
		} else {
			sb.append("N/A");
		}
		sb.append("\n").append("Throughput best 50 [KBits]: ");
		if (throughputBest50 > 0) {
			sb.append(throughputBest50);
		} else {
			sb.append("N/A");
		}
		return sb.toString();
	}
}
