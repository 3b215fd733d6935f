/*
 * Counts exceptions by the place in the app's own code where they were thrown. collect takes the
 * first stack frame whose class name contains the package prefix and that has a file name and a
 * non-negative line, then tallies a key made from that file, the exception class and the line,
 * holding at most ten distinct keys. appendTo writes every tally into a report string and then
 * clears them, so each report counts only what happened since the previous one.
 */
package com.tm.monitoring;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class TMErrors
{
	private static final int MAX_CAPACITY = 10;
	private static String PKG_PREFIX = "com.tm.";
	
	private static final Object lock = new Object();
	
	private final HashMap<String, Integer> counters;
	
	public TMErrors()
	{
		counters = new HashMap<String, Integer>(MAX_CAPACITY);
	}
	
	public void collect(Exception e)
	{
		int value = 1;
		int count = counters.size();
		
		StackTraceElement[] elems = e.getStackTrace();
		
		for (StackTraceElement st : elems)
		{
			String fname;
			String className = st.getClassName();
			
			if (className != null && className.indexOf(PKG_PREFIX) >= 0)
			{
				fname = st.getFileName();
				
				int lnum = st.getLineNumber();
				
				if (fname != null && lnum >= 0)
				{
					fname = fname + "#" + e.getClass().getName() + "#" + lnum;
					
					Integer val = counters.get(fname);
					
					if (val == null)
					{
						if (count >= MAX_CAPACITY)
						{
							return;
						}
					}
					else
					{
						value = val + 1;
					}
					
					synchronized (lock)
					{
						counters.put(fname, value);
					}
					
					return;
				}
			}
		}
	}
	
	public void appendTo(StringBuilder target)
	{
		if (counters.size() == 0)
		{
			return;
		}
		
		target.append("exception{");
		
		Set<Map.Entry<String, Integer>> entries = counters.entrySet();
		
		for (Map.Entry<String, Integer> entry : entries)
		{
			target.append("e{");
			
			target.append(entry.getKey());
			target.append("#");
			target.append(entry.getValue());
			target.append("}");
		}
		
		target.append("}");
		
		synchronized (lock)
		{
			counters.clear();
		}
	}
	
}
