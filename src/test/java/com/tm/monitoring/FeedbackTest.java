/*
 * Checks the community feedback. After the service has counted traffic for one installed app,
 * opening the Quality screen sends a single request naming that app. The answer fills the core's
 * app and regional feedback, and a second screen within the week sends no new request.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.quality.QualityActivity;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The community feedback for the used apps and the region's network, over HTTPS. */
@Config(shadows = UidTrafficStats.class)
public class FeedbackTest extends AppTest {

	@Test
	public void qualityScreenFetchesFeedbackOncePerWeek() {
		Context ctx = RuntimeEnvironment.getApplication();
		MonitoringTest.installApp(MonitoringTest.UID, "org.example.browser");
		server.putAppFeedback("org.example.browser", 2048, 8192);
		server.putQualityFeedback("cov", 0.05, 0.25);
		server.putQualityFeedback("data", 0.1, 0.2);
		server.putQualityFeedback("voice", 0.01, 0.02);
		acceptEula();
		// The browser uid starts at 700 received and 70 sent bytes. The next call raises these by
		// 100000 and 10000, so the app has mobile traffic to report.
		UidTrafficStats.set(1000, 100, MonitoringTest.UID, 700, 70);
		TMService service = startService();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		UidTrafficStats.set(101000, 10100, MonitoringTest.UID, 100700, 10070);
		// Screen-off and the alarm let the service take the new sample before the summaries are
		// built.
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Background.alarm(service);
		// the Usage screen lists the apps with traffic
		TMCoreMediator.getInstance().updateAppTraceSummaries();

		ActivityController<QualityActivity> first = Robolectric.buildActivity(QualityActivity.class).setup();
		assertTrue(Background.await(() -> TMCoreMediator.getInstance().getFeedbackQuality().getCoverage() != null));
		// the screen opened before the answer shows the region's figures when it is resumed
		first.pause().resume();
		for (int id : new int[] { R.id.network_feedback, R.id.data_feedback, R.id.voice_feedback }) {
			assertEquals(View.VISIBLE, first.get().findViewById(id).getVisibility());
		}
		assertEquals(1, server.feedbackRequests().size());
		// The request goes to path a with a p parameter whose value contains the package name.
		assertTrue(server.feedbackRequests().get(0).matches("a\\?.*&p=[^&]*org\\.example\\.browser.*"));
		TMFeedback apps = TMCoreMediator.getInstance().getFeedback();
		assertTrue(Background.await(() -> apps.getMobileValue("org.example.browser") == 2048));
		assertEquals(8192, apps.getWifiValue("org.example.browser"));

		Activity quality = Robolectric.buildActivity(QualityActivity.class).setup().get();
		// The asserted texts equal one minus the second figure of each putQualityFeedback: 0.25
		// gives 75.00 % and 0.2 gives 80.00 %.
		assertEquals("75.00 %", ((TextView) quality.findViewById(R.id.txt_network_coverage2)).getText().toString());
		assertEquals("80.00 %", ((TextView) quality.findViewById(R.id.txt_data_service2)).getText().toString());
		// Half a second of running after a second screen must add no request, since the figures
		// are fetched once a week.
		Background.run(500);
		assertEquals(1, server.feedbackRequests().size());
	}
}
