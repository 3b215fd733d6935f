/*
 * A contract exposing a tag, a header, and a callback whose onSend returns a StringBuilder.
 */
package com.tm.monitoring;

public interface TMMessage
{
	interface CallBack
	{
		StringBuilder onSend();
	}
	
	String getTag();
	String getHeader();
	CallBack getCallBack();
}
