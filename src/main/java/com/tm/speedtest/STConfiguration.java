/*
 * Typed accessors for speed-test settings kept in the key-value store inherited from MapConfig.
 * Each getter reads one key through getInt, getString or getBool with a fallback value. Each
 * setter writes that same key through update, so a getter and its setter share one key constant.
 * The fallbacks are 1 for the version, "manual" for the type name and false for all eleven flags,
 * and a caller sees them until the matching setter has run.
 */
package com.tm.speedtest;

import com.tm.util.MapConfig;

public class STConfiguration extends MapConfig
{
	/**
	 * Each key string is read and written only by its own getter and setter pair, so changing a
	 * string here makes values held under the old string unreachable through these accessors.
	 */
	private static final String KEY_ST_CFG_VER 				= "tm.core.st.cfgver";
	private static final String KEY_ST_TYPE_NAME 			= "tm.core.st.typename";
	
	private static final String KEY_FLAG_GUI_OPTIMIZED 		= "tm.core.st.flag.guiopt";
	private static final String KEY_FLAG_FEEDBACK 			= "tm.core.st.flag.feedback";
	private static final String KEY_FLAG_EXIT_ON_ERROR 		= "tm.core.st.flag.exitonerror";
	private static final String KEY_FLAG_RUN_PING_GETWAY 	= "tm.core.st.flag.pinggetway";
	private static final String KEY_FLAG_RUN_VIDEO 			= "tm.core.st.flag.video";
	private static final String KEY_FLAG_RUN_WEBDL 			= "tm.core.st.flag.web";
	private static final String KEY_FLAG_RUN_PING 			= "tm.core.st.flag.ping";
	private static final String KEY_FLAG_RUN_HTTPPING 		= "tm.core.st.flag.httping";
	private static final String KEY_FLAG_RUN_UL 			= "tm.core.st.flag.ul";
	private static final String KEY_FLAG_RUN_DL 			= "tm.core.st.flag.dl";
	private static final String KEY_FLAG_FORCED_WEBDL 		= "tm.core.st.flag.forcedweb";
	private static final String KEY_FLAG_STORE_TO_DB 		= "tm.core.st.flag.storetodb";

	/**
	 * Yields 1 when nothing is held under KEY_ST_CFG_VER.
	 */
	public int getSpeedTestCfgVersion()
	{
		return getInt(KEY_ST_CFG_VER, 1);
	}
	
	public void setSpeedTestCfgVersion(int version)
	{
		update(KEY_ST_CFG_VER, version);
	}
	
	/**
	 * Falls back to "manual" when no type name is set; setSpeedTestType further down writes the
	 * same key.
	 */
	public String getSpeedTestType()
	{
		return getString(KEY_ST_TYPE_NAME, "manual");
	}
	
	public boolean isGuiOptimized()
	{
		return getBool(KEY_FLAG_GUI_OPTIMIZED, false);
	}
	
	public void setGuiOptimized(boolean opt)
	{
		update(KEY_FLAG_GUI_OPTIMIZED, opt);
	}
	
	public void setSpeedTestType(String type)
	{
		update(KEY_ST_TYPE_NAME, type);
	}
	
	public boolean isQueryFeedback()
	{
		return getBool(KEY_FLAG_FEEDBACK, false);
	}
	
	public void setQueryFeedback( boolean query )
	{
		update(KEY_FLAG_FEEDBACK, query);
	}
	
	public boolean isExitOnError()
	{
		return getBool(KEY_FLAG_EXIT_ON_ERROR, false);
	}
	
	public void setExitOnError(boolean exit)
	{
		update(KEY_FLAG_EXIT_ON_ERROR, exit);
	}
	
	public boolean isRunPingGetway()
	{
		return getBool(KEY_FLAG_RUN_PING_GETWAY, false);
	}
	
	public void setRunPingGetway(boolean runPingGetway)
	{
		update(KEY_FLAG_RUN_PING_GETWAY, runPingGetway);
	}
	
	public boolean isRunVideo()
	{
		return getBool(KEY_FLAG_RUN_VIDEO, false);
	}
	
	public void setRunVideo(boolean runVideo)
	{
		update(KEY_FLAG_RUN_VIDEO, runVideo);
	}
	
	public boolean isRunWebDL()
	{
		return getBool(KEY_FLAG_RUN_WEBDL, false);
	}
	
	public void setRunWebDL(boolean runWebDL)
	{
		update(KEY_FLAG_RUN_WEBDL, runWebDL);
	}
	
	public boolean isRunPing()
	{
		return getBool(KEY_FLAG_RUN_PING, false);
	}
	
	public void setRunPing(boolean runPing)
	{
		update(KEY_FLAG_RUN_PING, runPing);
	}
	
	public boolean isRunHttpPing()
	{
		return getBool(KEY_FLAG_RUN_HTTPPING, false);
	}
	
	public void setRunHttpPing(boolean runHttpPing)
	{
		update(KEY_FLAG_RUN_HTTPPING, runHttpPing);
	}
	
	public boolean isRunUL()
	{
		return getBool(KEY_FLAG_RUN_UL, false);
	}
	
	public void setRunUL(boolean runUL)
	{
		update(KEY_FLAG_RUN_UL, runUL);
	}
	
	public boolean isRunDL()
	{
		return getBool(KEY_FLAG_RUN_DL, false);
	}
	
	public void setRunDL(boolean runDL)
	{
		update(KEY_FLAG_RUN_DL, runDL);
	}
	
	/**
	 * Reads a different key from isRunWebDL, so setting either web flag leaves the other at its
	 * own value.
	 */
	public boolean isForcedWebDL()
	{
		return getBool(KEY_FLAG_FORCED_WEBDL, false);
	}
	
	public void setForcedWebDL(boolean forced)
	{
		update(KEY_FLAG_FORCED_WEBDL, forced);
	}
	
	/**
	 * Like every flag here, this reads as false until setStoreToDB has written the key.
	 */
	public boolean isStoreToDB()
	{
		return getBool(KEY_FLAG_STORE_TO_DB, false);
	}
	
	public void setStoreToDB(boolean storeToDB)
	{
		update(KEY_FLAG_STORE_TO_DB, storeToDB);
	}
}
