/*
 * Ping result holding minimum, average and best-3-of-5 average delay in milliseconds. Each getter
 * returns null, and toString prints N/A, when its value is not above zero, so a zero reading looks
 * the same as one never set.
 */
package com.tm.stlib;

public class ROSTTaskResultPing extends ROSTTaskResult
{
    double averageDelayBest3of5Millis;
    double averageDelayMillis;
    double minDelayMillis;

    public Double getMinDelayMillis()
    {
	// Example: 0.0 gives null, while 12.5 gives Double 12.5.
	return this.minDelayMillis > 0 ? Double.valueOf(this.minDelayMillis) : null;
    }

    public Double getAverageDelayMillis()
    {
	return this.averageDelayMillis > 0 ? Double.valueOf(this.averageDelayMillis) : null;
    }

    public Double getAverageDelayBest3of5Millis()
    {
	return this.averageDelayBest3of5Millis > 0 ? Double.valueOf(this.averageDelayBest3of5Millis) : null;
    }

    @Override
    public String toString()
    {
	// Lines follow the base text in the order minimum, average, best 3 of 5.
	String inh = super.toString();
	StringBuilder sb = new StringBuilder();
	sb.append(inh);
	sb.append("\n").append("Min [ms]: ");
	if (this.minDelayMillis > 0)
	{
	    sb.append(this.minDelayMillis);
	}
	else
	{
	    sb.append("N/A");
	}
	sb.append("\n").append("Avg [ms]: ");
	if (this.averageDelayMillis > 0)
	{
	    sb.append(this.averageDelayMillis);
	}
	else
	{
	    sb.append("N/A");
	}
	sb.append("\n").append("Best 3 of 5 [ms]: ");
	if (this.averageDelayBest3of5Millis > 0)
	{
	    sb.append(this.averageDelayBest3of5Millis);
	}
	else
	{
	    sb.append("N/A");
	}
	return sb.toString();
    }
}
