/*
 * Builds coverage, data-service and failed-setup history through the running monitor and stored
 * connection setups, then checks what the Quality screen and its map show. Robolectric shadows
 * stand for the SIM, the service state and connectivity, and the main looper is idled by hand so
 * that timed monitor work and view updates run. Each test first calls acceptEula and startService
 * from AppTest, then stores data and only then opens or resumes a screen, because the screens read
 * their data when they start or resume. The private helpers below store setups, tap map places and
 * read text views for the three tests.
 */
package com.tm.quality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tm.AppTest;
import com.tm.monitoring.ConnectionSetup;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.SettingsActivity;
import com.tm.util.Tools;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The Quality screen (coverage, data service, call success) and the map of failed setups. */
public class QualityTest extends AppTest {

	/**
	 * Places in decimal degrees; tap turns them into microdegree GeoPoints and setup turns them
	 * into the stored geo location, so both must stay the same pair.
	 */
	private static final double[] HOME = { 52.520008, 13.404954 };
	private static final double[] WORK = { 52.545000, 13.360000 };

	@Test
	public void qualityShowsCoverageDataServiceAndTheFailedSetupsOnTheMap() throws Exception {
		acceptEula();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM, so the monitor counts service-state time for coverage.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		noDataConnection();
		startService();
		// Three minutes in service, then one minute out of service: 3 of 4 minutes gives the 75.00
		// % coverage asserted below.
		serviceState(tm, ServiceState.STATE_IN_SERVICE);
		ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
		serviceState(tm, ServiceState.STATE_OUT_OF_SERVICE);
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

		// the screen is open before the setups are stored, and shows them when it is resumed
		ActivityController<QualityActivity> controller = Robolectric.buildActivity(QualityActivity.class).setup();
		QualityActivity quality = controller.get();
		assertEquals("75.00 %", text(quality, R.id.txt_network_coverage1));
		long now = System.currentTimeMillis();
		// Adding i gives each of the three successful setups its own time stamp; they carry no
		// place, so they count for data service but put no marker on the map.
		for (int i = 0; i < 3; i++) {
			setup(now - 10 * 3600000L + i, 150, null);
		}
		// Four failed setups with places, three at HOME and one at WORK, which are the counts the
		// map bubbles must show.
		setup(now - 9 * 3600000L, -1, HOME);
		setup(now - 8 * 3600000L, -1, HOME);
		setup(now - 7 * 3600000L, -1, HOME);
		setup(now - 6 * 3600000L, -1, WORK);

		// Pausing and resuming makes the already open screen pick up the setups stored after it
		// was created.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		// Three of the seven setups succeeded: 3 / 7 is 42.86 %, and the screen shows 42.00 %.
		assertEquals("42.00 %", text(quality, R.id.txt_data_service1));
		View bar = quality.findViewById(R.id.data_service_bar1);
		// The bar takes the same share of its parent's width, computed with integer division as
		// width * 42 / 100.
		assertEquals(((View) bar.getParent()).getWidth() * 42 / 100, bar.getWidth());
		assertEquals(View.VISIBLE, quality.findViewById(R.id.data_location).getVisibility());

		quality.findViewById(R.id.data_location).performClick();
		// The location button starts the map screen through an intent, which is then built into a
		// real activity below.
		Intent next = shadowOf(quality).getNextStartedActivity();
		assertEquals(QualityMapView.class.getName(), next.getComponent().getClassName());
		QualityMapView map = Robolectric.buildActivity(QualityMapView.class, next).setup().visible().get();
		// The map view is the only child of mapViewLayout.
		MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.mapViewLayout)).getChildAt(0);
		// Idling lets the map load its markers before it is tapped.
		ShadowLooper.idleMainLooper();
		assertEquals("3", tap(mapView, HOME));
		assertEquals("1", tap(mapView, WORK));
	}

	@Test
	public void withoutTestsDataServiceIsNotAvailableAndSwitchedOffQosShowsDisabled() {
		acceptEula();
		noDataConnection();
		startService();
		ActivityController<QualityActivity> controller = Robolectric.buildActivity(QualityActivity.class).setup();
		QualityActivity quality = controller.get();
		// With no stored setups there is no ratio, so the screen shows N/A and hides the location
		// button.
		assertEquals("N/A", text(quality, R.id.txt_data_service1));
		assertEquals(View.INVISIBLE, quality.findViewById(R.id.data_location).getVisibility());

		// the settings icon opens the QoS section, where the user switches the measuring off
		quality.findViewById(R.id.settings_network).performClick();
		Intent intent = shadowOf(quality).getNextStartedActivity();
		// The extra tells SettingsActivity which preference section to open.
		assertEquals("PREFKEY_QOS_CATEGORY", intent.getStringExtra(SettingsActivity.sIntentPreferenceExtra));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Clicking the preference toggles the connection test, which starts out switched on, to
		// off.
		clickPreference(settings, "KEY_CONNECT_TEST");
		// Resuming makes the Quality screen read the switched-off setting.
		controller.pause().resume();
		assertEquals("Disabled", text(quality, R.id.avg_region1));
		assertEquals(View.INVISIBLE, quality.findViewById(R.id.txt_network_coverage1).getVisibility());
		assertEquals(View.INVISIBLE, quality.findViewById(R.id.txt_data_service1).getVisibility());
	}

	/** failures at one place with another between are counted together; a restarted map is reloaded on its one view */
	@Test
	public void mapCountsFailuresPerPlaceAndReloadsWhenRestarted() {
		acceptEula();
		noDataConnection();
		startService();
		long now = System.currentTimeMillis();
		setup(now - 3 * 3600000L, -1, HOME);
		setup(now - 2 * 3600000L, -1, WORK);
		ActivityController<QualityMapView> controller = Robolectric.buildActivity(QualityMapView.class).setup().visible();
		// This HOME failure is stored after the map was built, so only a reload on restart can
		// count it.
		setup(now - 3600000L, -1, HOME);
		// A full stop and restart; the check below makes sure the reload replaces the map view
		// instead of adding a second one.
		controller.pause().stop().restart().start().resume();
		ViewGroup layout = (ViewGroup) controller.get().findViewById(R.id.mapViewLayout);
		assertEquals(1, layout.getChildCount());
		ShadowLooper.idleMainLooper();
		assertEquals("2", tap((MapView) layout.getChildAt(0), HOME));
		assertEquals("1", tap((MapView) layout.getChildAt(0), WORK));
	}

	/** taps the map at a place and returns the count of failures its bubble shows */
	private static String tap(MapView mapView, double[] place) {
		// GeoPoint takes integer microdegrees, so each degree value is multiplied by 1E6 and cut
		// to an int before being projected to screen pixels.
		Point p = mapView.getProjection().toPixels(new GeoPoint((int) (place[0] * 1E6), (int) (place[1] * 1E6)), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up event at the same pixel, 50 ms apart, make a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// Idling lets the tap handler put up its count bubble.
		ShadowLooper.idleMainLooper();
		View bubble = mapView.findViewById(R.id.countTxt);
		// Returns null when the tap hit no marker and no bubble was shown.
		return bubble == null ? null : ((TextView) bubble).getText().toString();
	}

	/** no data connection, so the monitor runs no connection test of its own */
	private static void noDataConnection() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means the device has no data connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static void serviceState(TelephonyManager tm, int state) {
		ServiceState s = new ServiceState();
		s.setState(state);
		shadowOf(tm).setServiceState(s);
		// Idling delivers the new state to the monitor's listeners before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** stores a connection setup as the monitor's hourly test does; a negative delay is a failure */
	private static void setup(long ts, int delay, double[] place) {
		ConnectionSetup conn = new ConnectionSetup();
		conn.setTs(ts);
		conn.setNetworkOperator("26201");
		conn.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		conn.setDelay(delay);
		if (place != null) {
			conn.setGeoLocation(Tools.encodeGeoLoc(place[0], place[1]));
		}
		// Saves through the same data helper the monitor uses, so the screens read these setups as
		// if the monitor had stored them.
		TMCoreMediator.getDataHelper().saveConnSetup(conn);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
