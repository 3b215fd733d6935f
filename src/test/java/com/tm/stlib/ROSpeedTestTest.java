/*
 * Drives the speed-test library end to end, as a client app would. The test accepts the EULA,
 * starts the service, has the fake server supply a one-server speed-test configuration and a line
 * rate, then starts ROSpeedTest with a Listener that records every callback. The library loads its
 * page into the listener's WebView. The test waits for that load, lets the page load, then waits
 * up to 10 s for onSpeedtestDidFinish. It then compares the library's getters with what the
 * Listener collected.
 */
package com.tm.stlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.tm.AppTest;
import com.tm.speedtest.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Another app runs the speed test through ROSpeedTest and gets each task's result. */
public class ROSpeedTestTest extends AppTest {

	@Test
	public void libraryRunsTheTasksAndReportsTheirResults() throws Exception {
		acceptEula();
		startService();
		Device.inGermany();
		server.putSpeedTestConfig("{\"speedtest_server_url\":[\"999;http://st-de1.server.example;1;DE\"]}");
		server.putLineRate(20000, 16000);
		Listener listener = new Listener();
		ROSpeedTest test = new ROSpeedTest(RuntimeEnvironment.getApplication(), listener, true, true, true, true, true);

		test.startSpeedtest();
		// Waits up to 60 s until the library has put a URL into the listener's WebView; only then
		// can Device.loadPage load it, and it must return status 200.
		assertTrue(Device.passUntil(() -> shadowOf(listener.webView).getLastLoadedUrl() != null, 60000));
		assertEquals(200, Device.loadPage(listener.webView));
		assertTrue(Device.passUntil(() -> listener.finished != null, 10000));

		// The id passed to onSpeedtestDidFinish must match the id the test object reports.
		assertEquals(test.getUniqueSpeedTestId(), listener.finished);
		assertEquals("http://st-de1.server.example", test.getSpeedtestServerURL());
		// download, upload, HTTP ping and ping, one after the other
		assertEquals(List.of(ROSpeedTest.ROSTType.values()).subList(0, 4), listener.started.subList(0, 4));
		ROSTTaskResultDataTransfer dl = test.getDLResult();
		assertTrue(dl.isValid());
		assertTrue(dl.getThroughputAverage() > 10000);
		// 262 is Germany's mobile country code under ITU E.212, which matches Device.inGermany()
		// above.
		assertEquals("262", dl.getEnvironmentEnd().getMCC());
		assertTrue(test.getULResult().getThroughputAverage() > 0);
		assertTrue(test.getHttpPingResult().isValid());
		// no ping binary here: the icmp ping is not measured
		assertNull(test.getPingResult().getMinDelayMillis());
		assertTrue(test.getWebResult().isValid());
		// progress keeps only the last ratio for each type, so this checks the last download ratio
		// reported.
		assertTrue(listener.progress.get(ROSpeedTest.ROSTType.ROSTTypeDownload) > 0);
		// The results map holds one entry per type, so five distinct task types must have
		// finished; the unmeasured ping still reports.
		assertEquals(5, listener.results.size());
	}

	/** the other app */
	static class Listener implements ROSpeedTestListener {
		final WebView webView = new WebView(RuntimeEnvironment.getApplication());
		final List<ROSpeedTest.ROSTType> started = new ArrayList<ROSpeedTest.ROSTType>();
		final Map<ROSpeedTest.ROSTType, ROSTTaskResult> results = new HashMap<ROSpeedTest.ROSTType, ROSTTaskResult>();
		final Map<ROSpeedTest.ROSTType, Double> progress = new HashMap<ROSpeedTest.ROSTType, Double>();
		/**
		 * Stays null until the finish callback runs; the wait above polls it.
		 */
		String finished;

		public void onSpeedtestDidStart(String id) {
		}

		public void onSpeedtestDidCancel(String id) {
		}

		public void onSpeedtestDidFinish(String id) {
			finished = id;
		}

		public void onSpeedtestTaskDidStart(ROSpeedTest.ROSTType type) {
			started.add(type);
		}

		public void onSpeedtestTaskDidFinish(ROSpeedTest.ROSTType type, ROSTTaskResult result) {
			results.put(type, result);
		}

		public void onSpeedtestTask(ROSpeedTest.ROSTType type, double ratio, double currentSpeed) {
			progress.put(type, ratio);
		}

		public WebView getWebView() {
			return webView;
		}
	}
}
