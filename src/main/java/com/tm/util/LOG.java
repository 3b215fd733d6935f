/*
 * Logging facade whose level methods and memory logging do nothing: each level method returns 0,
 * and isLogging is the constant false. The stackTrace overloads chain down to the four-argument
 * form, which acts only when its flag is true and then posts the exception text through
 * ServerHelper.
 */
package com.tm.util;

public final class LOG 
{
	private final static String TAG_GLOBAL = "RO.GLOBAL";
	
    public static final boolean isLogging = false;

    public static int dd(String tag, String msg)
    {
        return 0;
    }

    public static int ww(String tag, String msg)
    {
        return 0;
    }

    public static int ee(String tag, String msg)
    {
        return 0;
    }

    public static int ii(String tag, String msg)
    {
        return 0;
    }

    public static int vv(String tag, String msg)
    {
        return 0;
    }
    
    public static int logGlobal(String tag, String msg)
    {
        return 0;
    }
    
    public static void logMemory(String sTAG, String sPrefix)
    {
    }
    
    public static void logMemory(String sTAG)
    {
    }

    public static void stackTrace(String tag, Exception e)
    {
        stackTrace(tag, e, null);
    }

    public static void stackTrace(String tag, Exception e, String sMessage)
    {
    	stackTrace(tag, e, sMessage, false);
    }

    /**
     * The shorter overloads pass a null message and false, so calling them never sends anything.
     */
    public static void stackTrace(String tag, Exception e, String sMessage, boolean bSendStackTraceToServerInProductionMode)
    {
        if (bSendStackTraceToServerInProductionMode)
        {
        	sendStackTraceToServer(tag, e, sMessage);
        }
    }
    
    private static void sendStackTraceToServer(String tag, Exception e, String sMessage)
    {
        // Any exception raised while building or sending the report is swallowed, so stack-trace
        // reporting never throws to its caller.
        try
        {
        	// Wraps the text from MessageWriter in "b{exception{...}}" before sending.
        	ServerHelper.sendToServer("b{exception{" + MessageWriter.exceptionToString(tag, e, sMessage) + "}}", 101, 0, 5);
        }
        catch (Exception e1)
        {
        }
    }
}
