/*
 * Checks the start-up paths of the app under Robolectric. The splash screen either asks for the
 * EULA or, once the EULA is accepted, starts TMService and then moves on to the Usage screen. A
 * BOOT_COMPLETED broadcast starts the service only after acceptance. Each test builds its
 * activities fresh and reads the started intents from the shadows of the activity or the
 * application.
 */
package com.tm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tm.AppTest;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMService;
import com.tm.usage.UsageActivity;
import com.tm.widget.MonitorWidgetConfigure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Launch, EULA gate, start at boot. */
public class StartUpTest extends AppTest {

	@Test
	public void launchWithAcceptedEulaStartsServiceAndOpensUsage() throws Exception {
		acceptEula();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// peek leaves the intent queued, so this only checks that the splash asked for TMService;
		// AppTest's startService then runs it.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(TMService.class.getName(), service.getComponent().getClassName());
		startService();
		Intent next = null;
		// The next activity is not started at once, so this polls up to 100 times 50 ms, 5 s in
		// all. Each round idles the main looper and looks at both the activity's and the
		// application's started-activity queues, since either may receive the start.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			next = shadowOf(splash).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
		assertNotNull(next);
		assertEquals(UsageActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void firstLaunchAsksForTheEulaAndStartsNoService() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The EULA is requested for a result, so it is found in the for-result queue and not among
		// plain started activities.
		Intent eula = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(MonitorWidgetConfigure.class.getName(), eula.getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void refusedEulaKeepsTheAppClosed() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The request intent is handed to a real MonitorWidgetConfigure, and the click on its
		// dialog's cancel button stands for the user refusing.
		Robolectric.buildActivity(MonitorWidgetConfigure.class, shadowOf(splash).getNextStartedActivityForResult().intent).setup();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.tm.view.R.id.info_cancel).performClick();
		assertFalse(TMCoreMediator.getInstance().isEulaAcceptedByUser());
		assertFalse(TMCoreMediator.getInstance().startServiceIfEulaAccepted());
	}

	/** a widget configure request without a widget id ends at once and enables no widget */
	@Test
	public void configureWithoutWidgetIdIsCancelled() {
		acceptEula();
		MonitorWidgetConfigure configure = Robolectric.buildActivity(MonitorWidgetConfigure.class).setup().get();
		assertTrue(configure.isFinishing());
		// A cancelled result tells the launcher that no widget was configured.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
	}

	@Test
	public void bootStartsServiceOnlyAfterEula() {
		TMRebootCheck.boot();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		acceptEula();
		// Earlier service starts are cleared so the next assertion sees only a start caused by the
		// second boot.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		TMRebootCheck.boot();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(TMCoreMediator.getInstance().isEulaAcceptedByUser());
	}

	/** delivers BOOT_COMPLETED to the manifest's receiver, as Android does */
	static class TMRebootCheck {
		static void boot() {
			Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
			// Every receiver registered for the intent gets onReceive directly on the calling
			// thread, with the application as context.
			for (android.content.BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(boot)) {
				r.onReceive(RuntimeEnvironment.getApplication(), boot);
			}
		}
	}
}
