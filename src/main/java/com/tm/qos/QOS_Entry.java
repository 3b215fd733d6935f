/*
 * Holds one day's service-state durations in whole seconds; QOS fills one at each day change by
 * dividing its millisecond counters by 1000, files it under the day of year, and its month and
 * week sums read the fields directly.
 */
package com.tm.qos;

/**
 * class to store the service state durations of one day
 */
public class QOS_Entry {
	/* signal counter in sec */
	int mIn_service_sec;
	int mEmergency_only_sec;
	int mOutof_service_sec;
	/**
	 * Stored and reported, but left out of the sums that the percentage and duration methods use.
	 */
	int mPowerOff_sec;
	
	public void setIn_service_sec(int _In_service_sec)
    {
    	mIn_service_sec = _In_service_sec;
    }
	
	public void setEmergency_only_sec(int _Emergency_only_sec)
	{
		mEmergency_only_sec = _Emergency_only_sec;
	}
	    
	public void setOutof_service_sec(int _Outof_service_sec)
	{
		mOutof_service_sec = _Outof_service_sec;
	}
	    
	public void setPowerOff_sec(int _PowerOff_sec)
	{
		mPowerOff_sec = _PowerOff_sec;
	}

	public int getIn_service_sec()
	{
		return mIn_service_sec;
	}

	public int getEmergency_only_sec()
	{
		return mEmergency_only_sec;
	}	
	
	public int getOutof_service_sec()
	{
		return mOutof_service_sec;
	}

	public int getPowerOff_sec()
	{
		return mPowerOff_sec;
	}

}
