/*
 * Website download result storing delay as whole milliseconds and reporting it in seconds, with
 * zero or below treated as not measured.
 */
package com.tm.stlib;

public class ROSTTaskResultWebsite extends ROSTTaskResult
{
	int	delay;

	public Double getDownloadTimeSeconds()
	{
	    // Dividing by 1000.0 keeps the fraction: 1500 gives 1.5 seconds, not 1.
	    return this.delay > 0 ? Double.valueOf(this.delay / 1000.0) : null;
	}

	@Override
	public String toString()
	{
	    String inh = super.toString();
	    StringBuilder sb = new StringBuilder();
	    sb.append(inh);
	    sb.append("\n").append("Delay [s]: ");
	    if (this.delay > 0)
	    {
		sb.append(this.delay / 1000.0);
	    }
	    else
	    {
		sb.append("N/A");
	    }
	    return sb.toString();
	}
}
