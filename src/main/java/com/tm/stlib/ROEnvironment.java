/*
 * Read-only snapshot of the network environment: cell identity strings, radio access technology,
 * signal strength and a wifi flag. Fields are package-private with no setters, so only code in
 * this package fills them. Unset strings stay null, and Integer.MIN_VALUE marks an unknown signal
 * strength.
 */
package com.tm.stlib;

public class ROEnvironment
{
	String	MCC	= null;
	String	MNC	= null;
	String	LAC	= null;
	String	CID	= null;
	String	RAT	= null;
	int signalStrength = Integer.MIN_VALUE;
	boolean wifi;

	public boolean isWifi()
	{
	    return this.wifi;
	}

	public String getMCC()
	{
	    return this.MCC;
	}

	public String getMNC()
	{
	    return this.MNC;
	}

	public String getLAC()
	{
	    return this.LAC;
	}

	public String getCID()
	{
	    return this.CID;
	}

	public String getRAT()
	{
	    return this.RAT;
	}

	public Integer getSignalStrength()
	{
	    // Example: -85 is returned as Integer -85, while the MIN_VALUE sentinel comes back as
	    // null.
	    return (this.signalStrength > Integer.MIN_VALUE) ? Integer.valueOf(this.signalStrength) : null;
	}

	@Override
	public String toString()
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append("wifi: ").append(this.wifi);
	    // Null fields print N/A, so the output always has all seven lines.
	    sb.append("\n").append("CID: ").append(this.CID != null ? this.CID : "N/A");
	    sb.append("\n").append("LAC: ").append(this.LAC != null ? this.LAC : "N/A");
	    sb.append("\n").append("MCC: ").append(this.MCC != null ? this.MCC : "N/A");
	    sb.append("\n").append("MNC: ").append(this.MNC != null ? this.MNC : "N/A");
	    sb.append("\n").append("RAT: ").append(this.RAT != null ? this.RAT : "N/A");
	    sb.append("\n").append("Signal strength [dBm]: ");
	    if (this.signalStrength > Integer.MIN_VALUE)
	    {
		sb.append(this.signalStrength);
	    }
	    else
	    {
		sb.append("N/A");
	    }
	    return sb.toString();
	}
}
