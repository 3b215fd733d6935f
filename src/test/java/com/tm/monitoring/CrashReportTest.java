package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tm.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubserver.Report;

/** Job 10: a crash is dumped to a file and reported to the store at the next start. */
public class CrashReportTest extends AppTest {

	/** a new process has no crash handler of its own yet */
	@Before
	public void newProcess() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void crashIsDumpedAndReportedAtNextStart() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File dump = ctx.getFileStreamPath(TMCoreMediator.getInstance().dumpfile);
		acceptEula();
		TMService service = startService();
		assertTrue(Background.await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof TMExceptionHandler));
		assertTrue(server.reports().isEmpty());

		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker failed");
		});
		worker.start();
		worker.join();
		assertTrue(dump.exists());

		// the process is gone; Android starts the service again
		service.onDestroy();
		newProcess();
		startService();
		List<Report> reports = server.awaitReports(1, 10000);
		assertEquals(1, reports.size());
		assertEquals(5, reports.get(0).type);
		assertTrue(reports.get(0).crcValid);
		assertFalse(dump.exists());
	}
}
