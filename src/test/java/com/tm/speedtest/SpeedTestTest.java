/*
 * Runs the manual speed test from the speedometer tap to the stored entry and the uploaded report,
 * with Device.passUntil letting the real transfer threads and Robolectric's clock move forward
 * together. It also checks the summary screen's comparisons on a fixed result, the speed sums
 * STCollector computes from its per-stream samples, how the combined ping value is put together
 * from handshake and iputils results, and the error path when the server cannot be reached.
 * startTest and result are shared with the other test classes in the package.
 */
package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.monitoring.TMCoreMediator;
import com.tm.view.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The manual speed test, its summary, and its error path. */
public class SpeedTestTest extends AppTest {

	@Test
	public void manualTestMeasuresStoresAndUploadsTheResult() throws Exception {
		acceptEula();
		startService();
		Device.inGermany();
		server.putSpeedTestConfig("{\"speedtest_server_url\":[\"999;http://st-de1.server.example;1;DE\"]}");
		// The numbers the feedback server returns for DE; the summary intent must carry 20000 of
		// them as dl.average.
		server.putSpeedFeedback("DE", 0, 50000, 20000, 10000, 5000, 30, 60);
		// 2 x 20 Mbit/s down: the speed measured must be of that order
		server.putLineRate(20000, 16000);

		SpeedTestActivity activity = startTest();
		// The web view exists once the website test has started, and Device.loadPage then loads
		// its page.
		assertTrue(Device.passUntil(() -> activity.webView != null, 30000));
		assertEquals(200, Device.loadPage(activity.webView));
		// The activity finishes once it hands the result to the summary.
		assertTrue(Device.passUntil(activity::isFinishing, 10000));

		String download = text(activity, R.id.speedtest_download_txt);
		int kbit = Integer.parseInt(download.replace(" KBit/s", ""));
		// A wide range, because the measured speed depends on real thread timing.
		assertTrue(download, kbit > 10000 && kbit < 160000);
		assertTrue(text(activity, R.id.speedtest_upload_txt).matches("[1-9][0-9]* KBit/s"));
		assertTrue(text(activity, R.id.speedtest_ping_txt).matches("[0-9]+ ms"));
		assertTrue(text(activity, R.id.speedtest_website_txt).matches("[0-9]+ ms"));
		assertTrue(server.uploadedBytes() > 0);
		// the video test is closed without engineering mode or a competition opt-in
		assertNull(activity.myVideoView);
		// asked for the users around Munich: 4 hex digits each of 9000 + 100 * 48.137 and 18000 + 100 * 11.575
		assertTrue(server.feedbackRequests().get(0), server.feedbackRequests().get(0).matches("s\\?.{16}35f54ad5de"));

		// The summary is started for a result, so it is read from the started-for-result record.
		Intent summary = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SpeedTestSummary.class.getName(), summary.getComponent().getClassName());
		assertEquals(download, summary.getIntExtra("dl.speed", -1) + " KBit/s");
		assertEquals(20000, summary.getIntExtra("dl.average", -1));

		assertTrue(Device.passUntil(() -> TMCoreMediator.getInstance().getSpeedtestEntries(0).length == 1, 5000));
		SpeedtestEntry entry = TMCoreMediator.getInstance().getSpeedtestEntries(0)[0];
		assertEquals(download, entry.getSpeed() + " KBit/s");
		assertEquals("mobile", entry.getNetwork());
		assertEquals(48.137, entry.getLatitude(), 1e-6);
		// Report type 2 marks a manual test.
		assertEquals(2, server.awaitReports(1, 10000).get(0).type);
	}

	/** with no answer from the feedback server the screen stays, and the next tap measures again */
	@Test
	public void secondTestInTheSameScreenMeasuresAgain() throws Exception {
		acceptEula();
		startService();
		Device.inGermany();
		server.putSpeedTestConfig("{\"speedtest_server_url\":[\"999;http://st-de1.server.example;1;DE\"]}");
		// a slow upload link keeps the first test's upload streams busy after it has ended
		server.putLineRate(20000, 1000);

		SpeedTestActivity activity = startTest();
		assertTrue(Device.passUntil(() -> activity.webView != null, 30000));
		assertEquals(200, Device.loadPage(activity.webView));
		// The screen goes back to its click-to-start state instead of finishing.
		assertTrue(Device.passUntil(() -> activity.getString(R.string.radioopt_speedo_txt_click_to_start).equals(text(activity, R.id.textview_speedo)), 10000));

		activity.findViewById(R.id.speedo).performClick();
		// Each start asks again to accept the mobile-cost warning.
		ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
		assertTrue(Device.passUntil(() -> text(activity, R.id.speedtest_download_txt).endsWith(" KBit/s"), 30000));
	}

	@Test
	public void summaryComparesTheResultWithOtherUsers() {
		acceptEula();
		startService();
		SpeedTestSummary summary = Robolectric.buildActivity(SpeedTestSummary.class, result()).setup().get();

		// 30000 kbit/s against an average of 20000 is shown as Faster, and 900 against 1000 as
		// Comparable.
		assertEquals("30.0Mbps", text(summary, R.id.download_value));
		assertEquals("Faster", text(summary, R.id.download_result));
		assertEquals("900.0kbps", text(summary, R.id.upload_value));
		assertEquals("Comparable", text(summary, R.id.upload_result));
		assertEquals("to other users in your area", text(summary, R.id.upload_users_txt));
		assertEquals("80ms", text(summary, R.id.ping_value));
		// A higher ping is worse, so 80 ms against 50 ms is Slower.
		assertEquals("Slower", text(summary, R.id.ping_result));

		summary.findViewById(R.id.radioopt_speedtest_history).performClick();
		assertEquals(History.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A transfer's speed: bits over time of all samples (at least 100 ms each, both streams
	 * summed), and the average of the samples from the median to the 90th percentile.
	 */
	@Test
	public void samplesGiveTheAverageAndTheMedianToP90Speed() throws Exception {
		STCollector collector = new STCollector(new Handler(Looper.getMainLooper()));
		// the per-stream read lists, as the two transfer tasks fill them
		Field field = STCollector.class.getDeclaredField("lists");
		field.setAccessible(true);
		STCollector.STEntryList[] streams = (STCollector.STEntryList[]) field.get(collector);
		streams[0] = collector.new STEntryList(32);
		streams[1] = collector.new STEntryList(32);
		// 20 reads of 100 ms: (k + 1) kB on stream 0 in mixed order, 1 kB on stream 1
		int[] k = { 7, 19, 3, 12, 0, 15, 9, 1, 18, 5, 11, 2, 16, 8, 14, 4, 10, 17, 6, 13 };
		for (int i = 0; i < k.length; i++) {
			streams[0].add(1000 + 100 * i, 1100 + 100 * i, (k[i] + 1) * 1000);
			streams[1].add(1000 + 100 * i, 1100 + 100 * i, 1000);
			// next is called after both streams have their i-th read, so each of the 20 samples
			// sums the two streams over the same 100 ms.
			collector.next(i);
		}
		assertEquals(20, collector.valueCount);
		// (210 + 20) kB * 8 / 2000 ms
		assertEquals(920, collector.getAvgSpeed());
		// samples 10..18 of the sorted 20: (11 + .. + 19 + 9) kB * 8 / 900 ms
		assertEquals(1280, collector.getAvgSpeed50());
	}

	/**
	 * The HTTP ping (five handshakes) comes first and the icmp ping (iputils output) second; the
	 * entry keeps both as http ping * 100000 + icmp ping.
	 */
	@Test
	public void pingIsStoredAsHttpPingTimes100000PlusIcmpPing() {
		acceptEula();
		startService();
		SpeedoMeter meter = SpeedoMeter.createInstance(RuntimeEnvironment.getApplication(), new STConfiguration());
		SpeedtestEntry entry = meter.getSpeedtestEntry();
		ArrayList<STHttpConnectionResult> handshakes = new ArrayList<STHttpConnectionResult>();
		for (int delay : new int[] { 42, 40, 45, 60, 43 }) {
			STHttpConnectionResult result = new STHttpConnectionResult();
			result.handshakeDelay = delay;
			handshakes.add(result);
		}
		// The handshake delays go to the meter's handler the way its own code hands them on.
		meter.handler.obtainMessage(313, handshakes).sendToTarget();
		String ping = "PING www.google.com (142.250.185.68) 56(84) bytes of data.\n";
		for (String time : new String[] { "12.3", "14.1", "13.0", "20.5", "15.2" }) {
			ping += "64 bytes from 142.250.185.68: icmp_seq=1 ttl=117 time=" + time + " ms\n";
		}
		ping += "\n--- www.google.com ping statistics ---\n5 packets transmitted, 5 received, 0% packet loss, time 4005ms\n"
				+ "rtt min/avg/max/mdev = 12.300/15.020/20.500/2.900 ms\n";
		// parseValues turns the iputils text into values that go to the handler under a second
		// message code, after the handshake message.
		meter.handler.obtainMessage(304, STUtils.parseValues(ping, "www.google.com", 0, "")).sendToTarget();
		// Idling runs both messages in the order they were sent.
		ShadowLooper.idleMainLooper();

		assertEquals(40 * 100000 + 12.3, entry.getMin(), 1e-6);
		// The http average is 230 / 5 = 46; the icmp part of min, avg and max comes from the rtt
		// summary line.
		assertEquals(46 * 100000 + 15.02, entry.getAvg(), 1e-6);
		assertEquals(60 * 100000 + 20.5, entry.getMax(), 1e-6);
		// best 3 of 5: (42 + 40 + 43) / 3 and (12.3 + 13.0 + 14.1) / 3
		assertEquals(41, meter.getHttpPingBest3Of5());
		assertEquals(13, meter.getPingBest3Of5());
	}

	@Test
	public void unreachableServerEndsTheTestWithAnErrorAndStoresNoResult() throws Exception {
		acceptEula();
		startService();
		Device.inGermany();
		// Only this server is offered, so the download has nowhere else to go.
		server.putSpeedTestConfig("{\"speedtest_server_url\":[\"999;http://st-de1.server.example:9;1;DE\"]}");

		SpeedTestActivity activity = startTest();
		// The download field starts as "-" and changes once the test ends.
		assertTrue(Device.passUntil(() -> !"-".equals(text(activity, R.id.speedtest_download_txt)), 30000));
		assertEquals("error", text(activity, R.id.speedtest_download_txt));
		assertEquals("skipped", text(activity, R.id.speedtest_upload_txt));
		assertEquals("skipped", text(activity, R.id.speedtest_ping_txt));
		assertEquals("skipped", text(activity, R.id.speedtest_website_txt));
		// the failed run is not in the history; its message waits for the next upload
		assertTrue(Device.passUntil(() -> TMCoreMediator.getDataHelper().qTxMessagesGetSize() == 1, 5000));
		assertEquals(0, TMCoreMediator.getInstance().getSpeedtestEntries(0).length);
		assertEquals(0, server.reports().size());
	}

	/** opens the speed-test screen and taps the speedometer, accepting the mobile-cost warning */
	static SpeedTestActivity startTest() throws Exception {
		SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
		// the speedometer takes taps once its digits are laid out
		Device.passUntil(() -> false, 500);
		activity.findViewById(R.id.speedo).performClick();
		// Accepts the mobile-cost warning, which starts the test.
		ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
		return activity;
	}

	/**
	 * A result as the speed-test screen hands it to the summary: 30 Mbit/s down (faster than
	 * 20), 900 kbit/s up (comparable to 1000), 80 ms ping (slower than 50), in Munich.
	 */
	static Intent result() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeedTestSummary.class);
		intent.putExtra("dl.speed", 30000);
		intent.putExtra("dl.average", 20000);
		intent.putExtra("ul.speed", 900);
		intent.putExtra("ul.average", 1000);
		intent.putExtra("ping.min", 80);
		intent.putExtra("ping.average", 50);
		// The same moment as HistoryTest.T0.
		intent.putExtra("st.time", 1700000000000L);
		intent.putExtra("lat", 48.137);
		// Latitude and longitude of the Munich fix that Device.inGermany uses.
		intent.putExtra("lon", 11.575);
		intent.putExtra("networkinfo", "Telekom (HSPA)");
		return intent;
	}

	static String text(android.app.Activity activity, int id) {
		// Fails with a ClassCastException if id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
