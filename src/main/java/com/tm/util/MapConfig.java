/*
 * String-keyed settings store backed by a HashMap, seeded from a given map or filled through
 * update. Each typed getter looks up the key and returns the default when the key is absent, maps
 * to null, or holds a value of another type, because the ClassCastException from the failed cast
 * is caught. Casts are exact, so an Integer stored under a key and read with getLong yields the
 * default.
 */
package com.tm.util;

import java.util.HashMap;
import java.util.Map;

public class MapConfig 
{
	private final HashMap<String, Object> map = new HashMap<String, Object>();
	 
	public MapConfig() 
	{
		
	}
	
	public MapConfig(Map<String, Object> params) 
	{
		// Copies the entries at construction, so later changes to params are not seen here.
		map.putAll(params);
	}
	
	public void update(String key, Object value)
	{
		map.put(key, value);
	}
	
	public Object getObject(String key, Object defvalue) 
	{
		Object value = defvalue;
		Object obj = map.get(key);
	    if (obj != null)
	    {
	    	value = obj;
	    }
	    return value;
	}
	
	public String getString(String key, String defvalue) 
	{
		String value = defvalue;
		Object obj = map.get(key);
	    if (obj != null)
	    {
	        try
	        {
	        	value = (String) obj;
	        }
	        catch (Exception e) {}
	    }
	    return value;
	}

	public int getInt(String key, int defvalue) 
	{
		int value = defvalue;
		Object obj = map.get(key);
	    if (obj != null)
	    {
	        try
	        {
	        	// Unboxes only a stored Integer: a stored 5 returns 5, while a stored "5" String
	        	// fails the cast and returns defvalue.
	        	value = (Integer) obj;
	        }
	        catch (Exception e) {}
	    }
	    return value;
	}

	public long getLong(String key, long defvalue) 
	{
		long value = defvalue;
		Object obj = map.get(key);
	    if (obj != null)
	    {
	        try
	        {
	        	value = (Long) obj;
	        }
	        catch (Exception e) {}
	    }
	    return value;
	}

	public double getDouble(String key, double defvalue) 
	{
		double value = defvalue;
		Object obj = map.get(key);
	    if (obj != null)
	    {
	        try
	        {
	        	value = (Double) obj;
	        }
	        catch (Exception e) {}
	    }
	    return value;
	}
	
	public boolean getBool(String key, boolean defvalue) 
	{
		boolean value = defvalue;
		Object obj = map.get(key);
	    if (obj != null)
	    {
	        try
	        {
	        	value = (Boolean) obj;
	        }
	        catch (Exception e) {}
	    }
	    return value;
	}
	
	public String[] getStringArray(String key, String[] defvalue) 
	{
		String[] value = defvalue;
		Object obj = map.get(key);
	    if (obj != null)
	    {
	        try
	        {
	        	// Returns the stored array itself, so changes a caller makes to it are seen by
	        	// later reads of the same key.
	        	value = (String[]) obj;
	        }
	        catch (Exception e) {}
	    }
	    return value;
	}
}
