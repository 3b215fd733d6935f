/*
 * Keeps per-package mobile and Wi-Fi integer values as parallel arrays, with a map from package
 * name to array position. update fills the arrays from a JSON object, store and load save and
 * restore them in local preferences as three Base64 strings of pipe-separated lists, and the get
 * methods read them, returning 0 for unknown names. Every replacement swaps all four references
 * together inside one lock, so readers see a consistent set. appFeedbackRequest separately builds
 * a Base64 request body from the monitored package list.
 */
package com.tm.monitoring;

import android.location.Location;
import android.util.Base64;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TMFeedback
{
	/**
	 * The lock is static, so one lock serves every instance; reads and swaps on separate
	 * TMFeedback objects also wait on each other.
	 */
	private static final Object lock = new Object();
	
	/**
	 * When true, update reads the "fbk" array and takes names from the monitored package list by
	 * position. When false, it reads "top" and takes names from each entry's "id". The flag is
	 * also passed to LocalPreferences on load and store.
	 */
	private final boolean installed;
	
	private HashMap<String, Integer> indexes;
	/**
	 * This stays null until load or update assigns it, so store must run after one of them has set
	 * it.
	 */
	private String[] packages;
	
	private int[] mobileValues;
	private int[] wifiValues;
	
	public TMFeedback(boolean installed)
	{
		this.installed = installed;
		this.indexes = new HashMap<String, Integer>();
		// The arrays start empty rather than null, so the getters and size return 0 before any
		// data arrives.
		this.mobileValues = new int[0];
		this.wifiValues = new int[0];
	}
	
	public static String appFeedbackRequest()
	{
		String[] packages = null;
		
		if (TMCoreMediator.sME.monitor != null && TMCoreMediator.sME.monitor.mAppDataTrace != null)
		{
			List<String> pkgs = TMCoreMediator.sME.monitor.mAppDataTrace.getPackages();
			
			if (pkgs != null && pkgs.size() > 0)
			{
				packages = new String[pkgs.size()];
				
				pkgs.toArray(packages);
			}
		}
		
		if (packages == null || packages.length == 0)
		{
			return "";
		}
		
		int count = packages.length;
		StringBuilder b = new StringBuilder();
		
		for (int i = 0; i < count; i++)
		{
			if (packages[i] != null)
			{
				b.append(packages[i]);
			}
			// The separator follows every slot, null or not, so positions stay aligned: ["a",
			// null, "b"] gives "a||b|" before trimming.
			b.append("|");
		}
		
		// This drops the trailing separator, so "a|b|" becomes "a|b". A single null package leaves
		// just "|", which is not trimmed.
		if (b.length() > 1)
		{
			b.setLength(b.length() - 1);
		}
		
		String pkg = b.toString();
		
		String key = pkg + "01067";
		byte[] tmp = key.getBytes();
		tmp = Tools.randomKey(tmp);
		key = null;
		
		byte[] sxk = new byte[16];
		
		// Tools.randomKey must return at least 16 bytes for this copy. The copy runs outside the
		// try block, so a shorter result throws to the caller.
		System.arraycopy(tmp, 0, sxk, 0, 16);
		tmp = null;
		
		b.setLength(0);
		// The body has the form c=<country>&k=<key>&p=<packages>&t=a, with lat and lon appended
		// only when a location is known.
		b.append("c=").append(ToolsApi.getCountryCode());
		b.append("&k=").append(new String(sxk));
		b.append("&p=").append(pkg);
		b.append("&t=a");
		
		Location loc = ToolsApi.getLatestLocation();
		
		if (loc != null)
		{
			// Two decimals in Locale.US keep a dot as the decimal separator whatever the device
			// locale: a latitude of 48.13726 becomes 48.14.
			b.append("&lat=" + String.format(Locale.US, "%.2f", loc.getLatitude()));
			b.append("&lon=" + String.format(Locale.US, "%.2f", loc.getLongitude()));
		}
		
		String body = b.toString();
		b.setLength(0);
		
		String pbody = null;
		
		try
		{
			pbody = Base64.encodeToString(body.getBytes(), Base64.NO_WRAP);
			
			b.setLength(0);
			b.append(pbody);
			
			return b.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public static void load(TMFeedback fbk)
	{
		try
		{
			String[] entries = LocalPreferences.getAppFeedbackPkgs(fbk.installed);
			
			// Only the first entry is checked; entries 1 and 2 are assumed present, in the order
			// store writes them. A missing entry or a non-numeric value throws and is reported
			// through onException. The current data stays untouched, because nothing is assigned
			// until the end.
			if (entries != null && entries.length > 0 &&
				(entries[0] != null && entries[0].length() > 0))
			{
				HashMap<String, Integer> indexes = new HashMap<String, Integer>();
				
				byte[] tmp = Base64.decode(entries[0], Base64.NO_WRAP);
				String json = new String(tmp);
				
				tmp = Base64.decode(entries[1], Base64.NO_WRAP);
				String jsonM = new String(tmp);
				
				tmp = Base64.decode(entries[2], Base64.NO_WRAP);
				String jsonW = new String(tmp);
				tmp = null;
				
				// String.split drops trailing empty parts, so "a|b|" gives two names. A repeated
				// name keeps its later position in indexes.
				String[] pkgs = json.split("\\|");
				int size = pkgs.length;
				String[] packages = new String[size];
				
				for (int i = 0; i < size; i++)
				{
					packages[i] = pkgs[i];
					indexes.put(pkgs[i], i);
				}
				
				pkgs = jsonM.split("\\|");
				size = pkgs.length;
				// The value lists may differ in length from the package list; the getters check
				// each index against its own array.
				int[] mobileValues = new int[size];
				
				for (int i = 0; i < size; i++)
				{
					mobileValues[i] = Integer.parseInt(pkgs[i]);
				}
				
				pkgs = jsonW.split("\\|");
				size = pkgs.length;
				int[] wifiValues = new int[size];
				
				for (int i = 0; i < size; i++)
				{
					wifiValues[i] = Integer.parseInt(pkgs[i]);
				}
				
				synchronized (lock)
				{
					fbk.packages = packages;
					fbk.indexes = indexes;
					fbk.mobileValues = mobileValues;
					fbk.wifiValues = wifiValues;
				}
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
	}
	
	public static void store(TMFeedback fbk)
	{
		try
		{
			synchronized (lock)
			{
				String DELIMITER = "|";
				
				StringBuilder b = new StringBuilder();
				String json = null;
				
				// All three loops use the package count, so mobileValues and wifiValues must be at
				// least that long. Packages ["a","b"] with mobile values [10,20] give "a|b" and
				// "10|20", each then Base64-encoded.
				int size = fbk.packages.length;
				String[] da = new String[3];
				
				for (int p = 0; p < size; p++)
				{
					b.append(fbk.packages[p]);
					b.append(DELIMITER);
				}
				
				if (b.length() > 1)
				{
					b.setLength(b.length() - 1);
				}
				
				json = b.toString();
				json = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
				
				da[0] = json;
				
				json = null;
				b.setLength(0);
				
				for (int p = 0; p < size; p++)
				{
					b.append(String.valueOf(fbk.mobileValues[p]));
					b.append(DELIMITER);
				}
				
				if (b.length() > 1)
				{
					b.setLength(b.length() - 1);
				}
				
				json = b.toString();
				json = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
				
				da[1] = json;
				
				json = null;
				b.setLength(0);
				
				for (int p = 0; p < size; p++)
				{
					b.append(String.valueOf(fbk.wifiValues[p]));
					b.append(DELIMITER);
				}
				
				if (b.length() > 1)
				{
					b.setLength(b.length() - 1);
				}
				
				json = b.toString();
				json = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
				
				da[2] = json;
				
				LocalPreferences.updateAppFeedbackPkgs(da, fbk.installed);
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
	}
	
	public static boolean update(TMFeedback fbk, JSONObject json)
	{
		try
		{
			
			String[] pkgs0 = null;
			String jarrayName = "top";
			
			if (fbk.installed)
			{
				jarrayName = "fbk";
			}
			
			// An empty object, or one lacking the chosen array, returns false and leaves the
			// current data unchanged.
			if (json.length() == 0 || !json.has(jarrayName))
			{
				return false;
			}
			
			JSONArray array = json.getJSONArray(jarrayName);
			int size = array.length();
			
			if (fbk.installed)
			{
				if (TMCoreMediator.sME.monitor != null && TMCoreMediator.sME.monitor.mAppDataTrace != null)
				{
					List<String> pkgs = TMCoreMediator.sME.monitor.mAppDataTrace.getPackages();
					
					if (pkgs != null && pkgs.size() > 0)
					{
						pkgs0 = new String[pkgs.size()];
						
						pkgs.toArray(pkgs0);
					}
				}
				
				// Entry p is paired with monitored package p, so the two counts must match
				// exactly; otherwise nothing is replaced.
				if (pkgs0 == null || pkgs0.length != size)
				{
					return false;
				}
			}
			
			ArrayList<Integer> mobileList = new ArrayList<Integer>(size);
			ArrayList<Integer> wifiList = new ArrayList<Integer>(size);
			ArrayList<String> packages = new ArrayList<String>(size);
			
			for (int p = 0; p < size; p++)
			{
				JSONObject obj = array.getJSONObject(p);
				
				// Skipping an empty entry doesn't shift the pairing, since the name is taken by
				// index p, not by output position.
				if (obj == null || obj.length() <= 0)
				{
					continue;
				}
				
				String pkg = null;
				
				if (fbk.installed && pkgs0 != null)
				{
					pkg = pkgs0[p];
				}
				else
				{
					pkg = obj.getString("id");
				}
				
				// A missing "m" or "w" throws, so update reports the exception, returns false and
				// keeps the old data.
				mobileList.add(obj.getInt("m"));
				wifiList.add(obj.getInt("w"));
				packages.add(pkg);
			}
			
			int count = packages.size();
			String[] pkgs = new String[count];
			int[] wifiData = new int[count];
			int[] mobileData = new int[count];
			HashMap<String, Integer> index = new HashMap<String, Integer>();
			
			packages.toArray(pkgs);
			
			for (int i = 0; i < count; i++)
			{
				mobileData[i] = mobileList.get(i).intValue();
				wifiData[i] = wifiList.get(i).intValue();
				
				index.put(pkgs[i], i);
			}
			
			synchronized (lock)
			{
				fbk.packages = pkgs;
				fbk.mobileValues = mobileData;
				fbk.wifiValues = wifiData;
				fbk.indexes = index;
			}
			
			return true;
		}
		catch (Exception e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
		
		return false;
	}
	
	public int[] getMobileValues(String[] appNames)
	{
		if (appNames == null || appNames.length <= 0)
		{
			return new int[0];
		}
		
		int size = appNames.length;
		int[] mobValue = new int[size];
		
		synchronized (lock)
		{
			for (int idx = 0; idx < size; idx++)
			{
				// An unknown name leaves 0 at its position, so the result lines up with the input.
				// With a→0, b→1 and values [10,20], the input ["b","x"] gives [20,0].
				Integer n = indexes.get(appNames[idx]);
				
				if (n == null || n < 0 || n >= mobileValues.length)
				{
					continue;
				}
				
				mobValue[idx] = mobileValues[n];
			}
		}
		
		return mobValue;
	}
	
	public int[] getWifiValues(String[] appNames)
	{
		if (appNames == null || appNames.length <= 0)
		{
			return new int[0];
		}
		
		int size = appNames.length;
		int[] wifiValue = new int[size];
		
		synchronized (lock)
		{
			for (int idx = 0; idx < size; idx++)
			{
				Integer n = indexes.get(appNames[idx]);
				
				if (n == null || n < 0 || n >= wifiValues.length)
				{
					continue;
				}
				
				wifiValue[idx] = wifiValues[n];
			}
		}
		
		return wifiValue;
	}
	
	public int getMobileValue(String appName)
	{
		synchronized (lock)
		{
			Integer n = indexes.get(appName);
			
			if (n == null || n < 0 || n >= mobileValues.length)
			{
				return 0;
			}
			
			return mobileValues[n];
		}
	}
	
	public int getWifiValue(String appName)
	{
		synchronized (lock)
		{
			Integer n = indexes.get(appName);
			
			if (n == null || n < 0 || n >= wifiValues.length)
			{
				return 0;
			}
			
			return wifiValues[n];
		}
	}
	
	public int size()
	{
		synchronized (lock)
		{
			// This counts mobile values, which after load need not equal the number of packages.
			return mobileValues != null ? mobileValues.length : 0;
		}
	}
	
}
