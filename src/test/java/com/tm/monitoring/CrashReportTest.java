/*
 * Checks that an uncaught exception on any thread is written by TMExceptionHandler to the core's
 * dump file. The next start of the app then sends the dump to the report store as one report and
 * deletes the file.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tm.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubserver.Report;

/** A crash is dumped to a file and reported to the store at the next start. */
public class CrashReportTest extends AppTest {

	@Test
	public void crashIsDumpedAndReportedAtNextStart() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File dump = ctx.getFileStreamPath(TMCoreMediator.getInstance().dumpfile);
		// the app has only started: the EULA is not accepted and the service does not run
		assertTrue(Background.await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof TMExceptionHandler));
		assertTrue(server.reports().isEmpty());

		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker failed");
		});
		worker.start();
		// join returns only after the uncaught handler has run on the worker thread, so the dump
		// exists when it is checked.
		worker.join();
		assertTrue(dump.exists());

		// the process is gone; Android starts the app again
		dropCore();
		// dropCore clears the core first so that onCreate runs as in a fresh process.
		RuntimeEnvironment.getApplication().onCreate();
		List<Report> reports = server.awaitReports(1, 10000);
		assertEquals(1, reports.size());
		assertEquals(5, reports.get(0).type);
		assertTrue(reports.get(0).crcValid);
		assertFalse(dump.exists());
	}
}
