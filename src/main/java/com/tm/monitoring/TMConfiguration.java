/*
 * Typed layer over MapConfig. Each getter reads one fixed key through getBool, getInt, getString
 * or getStringArray with a fixed default, and each setter writes one key through update. A
 * manifest entry reaches a getter only if its full key matches one of the constants here. The
 * widget getters read no key and always return fixed class lists.
 */
package com.tm.monitoring;

import com.tm.util.MapConfig;
import com.tm.widget.MonitorWidget;
import com.tm.widget.MonitorWidget_small_data;
import com.tm.widget.MonitorWidget_small_sms;
import com.tm.widget.MonitorWidget_small_voice;

/**
 * typed access to the build settings of the app (edition, engineering mode, servers, keys) kept in
 * the MapConfig under "tm.core.*" keys; the app fills it from the manifest's meta-data, the
 * library from its own version values. Each getter supplies its default when a key is absent.
 */
public class TMConfiguration extends MapConfig
{
	/**
	 * TMApplication copies only the meta-data keys that start with this prefix.
	 */
	public static final String KEY_PREFIX 					= "tm.core.";

	private static final String KEY_FLAG_PLUS 				= "tm.core.flag.plus";
	private static final String KEY_FLAG_ENGINEERING_MODE 	= "tm.core.flag.engineeringmode";
	private static final String KEY_FLAG_ENGINEERING_APP 	= "tm.core.flag.engineeringapp";
	private static final String KEY_FLAG_LIB 				= "tm.core.flag.lib";
	private static final String KEY_APP_VERSION_CODE 		= "tm.core.app.versioncode";
	private static final String KEY_APP_VERSION 			= "tm.core.app.version";
	private static final String KEY_APP_VERSION_NAME 		= "tm.core.app.versionname";
	private static final String KEY_ST_URLS 				= "tm.core.st.urls";
	private static final String KEY_ST_DB_SIZE 				= "tm.core.st.dbsize";
	private static final String KEY_DB_NAME 				= "tm.core.db.name";
	private static final String KEY_GMAP_RELEASE_KEY 		= "tm.core.gmap.releasekey";
	private static final String KEY_FACEBOOK_APP_ID 		= "tm.core.facebook.appid";
	private static final String KEY_FACEBOOK_FEEDBACK_URL 	= "tm.core.facebook.feedbackurl";

	/**
	 * the "TM Plus" edition, which also counts calls and SMS.
	 */
	public boolean isTMPlus()
	{
		// Default false, so an absent flag means the basic edition.
		return getBool(KEY_FLAG_PLUS, false);
	}

	/**
	 * whether the build allows the engineering mode; the user still has to unlock it.
	 */
	public boolean isEngineeringMode()
	{
		return getBool(KEY_FLAG_ENGINEERING_MODE, false);
	}

	public boolean isEngineeringApp()
	{
		return getBool(KEY_FLAG_ENGINEERING_APP, false);
	}

	/**
	 * library mode: the core runs inside another app, which keeps its own version values.
	 */
	public boolean isLib()
	{
		// Default false; setLib is the only writer here besides the configuration source.
		return getBool(KEY_FLAG_LIB, false);
	}

	public void setLib(boolean lib)
	{
		update(KEY_FLAG_LIB, lib);
	}

	public int getAppVersionCode()
	{
		// 0 when no version code was set.
		return getInt(KEY_APP_VERSION_CODE, 0);
	}

	public void setAppVersionCode(int code)
	{
		update(KEY_APP_VERSION_CODE, code);
	}

	public void setAppVersion(String version)
	{
		update(KEY_APP_VERSION, version);
	}

	public void setAppVersionName(String name)
	{
		update(KEY_APP_VERSION_NAME, name);
	}

	/**
	 * entries "mccRangeCode;url;maxIdx;cc"; null leaves the choice to the default target.
	 */
	public String[] getSpeedTestURLs()
	{
		return getStringArray(KEY_ST_URLS, null);
	}

	public String getDBName()
	{
		// Database name used when the key is absent.
		return getString(KEY_DB_NAME, "radioopt.db");
	}

	public int getSpeedTestDBSize()
	{
		return getInt(KEY_ST_DB_SIZE, 100);
	}

	public String getGmapReleaseKey()
	{
		// Empty string rather than null when unset, and the same holds for the Facebook values
		// below.
		return getString(KEY_GMAP_RELEASE_KEY, "");
	}

	public String getFacebookAppId()
	{
		return getString(KEY_FACEBOOK_APP_ID, "");
	}

	public String getFacebookFeedbackURL()
	{
		return getString(KEY_FACEBOOK_FEEDBACK_URL, "");
	}

	/**
	 * the widgets that receive the call, SMS and traffic updates.
	 */
	public Class[] getWidgetCall()
	{
		// A new array on every call, so a caller changing it affects nothing else. All three lists
		// start with MonitorWidget.
		return new Class[] { MonitorWidget.class, MonitorWidget_small_voice.class };
	}

	public Class[] getWidgetSMS()
	{
		return new Class[] { MonitorWidget.class, MonitorWidget_small_sms.class };
	}

	public Class[] getWidgetTraffic()
	{
		return new Class[] { MonitorWidget.class, MonitorWidget_small_data.class };
	}
}
