/*
 * An uncaught-exception handler that prints the throwable's stack trace into a byte buffer and
 * hands those bytes to TMCoreMediator.sME.writeDump. It then forwards the thread and throwable to
 * the wrapped previous handler when one was given.
 */
package com.tm.monitoring;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

final class TMExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	TMExceptionHandler(Thread.UncaughtExceptionHandler defHandler)
	{
		super();
		this.defaultHandler = defHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, true);
		ex.printStackTrace(ps);
		TMCoreMediator.sME.writeDump(bos.toByteArray());
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
