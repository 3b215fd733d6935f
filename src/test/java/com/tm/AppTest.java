/*
 * Base class for the Robolectric tests, which start the app from its manifest. The report server
 * starts once per test class and is emptied before each test. After each test, reflection resets
 * the static core and monitor fields, so the next test's Application builds everything anew. The
 * helpers act as a user would: accepting the EULA, tapping a settings row, and running the service
 * the app asked for.
 */
package com.tm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMNotification;
import com.tm.monitoring.TMService;
import com.tm.prefs.local.SettingsActivity;
import com.tm.widget.MonitorWidgetConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Base of the tests: the app is started by Robolectric from the manifest (TMApplication), the
 * stand-in server is up, and each test leaves no core behind for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Shared by every test in the class; only its recorded content is cleared between tests.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	@Before
	public void clearServer() {
		server.clear();
	}

	/** the next test's Application builds its own core, as a new process would */
	@After
	public void dropCore() throws Exception {
		// Nulling this static field makes the next access build a new core instead of reusing this
		// test's one.
		Field sME = TMCoreMediator.class.getDeclaredField("sME");
		sME.setAccessible(true);
		sME.set(null, null);
		// These static monitor fields would otherwise carry objects from this test into the next.
		for (String name : new String[] { "bgSpeedtest", "callGenerator", "callGeneratorCtx" }) {
			Field f = TMMonitor.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// A long field, so it is reset to 0 rather than null.
		Field token = TMMonitor.class.getDeclaredField("dtTokenLastTestSequenceStarted");
		token.setAccessible(true);
		token.setLong(null, 0L);
		new TMNotification().clearNotificationListeners();
		// Drops any default handler installed while the app ran, so it does not catch the next
		// test's exceptions.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** accepts the EULA in its dialog, as the user does on a first start */
	protected static void acceptEula() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorWidgetConfigure.class);
		// Widget id 1 gives the configure screen a widget to set up, as the launcher would.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		Robolectric.buildActivity(MonitorWidgetConfigure.class, intent).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(com.tm.view.R.id.info_ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** taps the row of a preference in the settings list, as the user does */
	protected static void clickPreference(SettingsActivity settings, String key) {
		// Idles first so the settings list has built its rows. Finds the row whose adapter item is
		// the same Preference object and clicks it with position and id both set to that index.
		// Throws AssertionError if the key has no preference or the preference is not a row of the
		// root screen.
		ShadowLooper.idleMainLooper();
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		Preference pref = settings.findPreference(key);
		for (int i = 0; i < rows.getCount(); i++) {
			if (pref != null && rows.getItem(i) == pref) {
				settings.getListView().performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** runs the service that the app asked Android to start, and its deferred start */
	protected static TMService startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) {
			// Falls back to an explicit start when the app requested none.
			intent = new Intent(RuntimeEnvironment.getApplication(), TMService.class);
		}
		TMService service = Robolectric.buildService(TMService.class, intent).create().startCommand(0, 1).get();
		// Runs the tasks posted up to 4 seconds ahead, which covers the service's deferred start.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		return service;
	}
}
