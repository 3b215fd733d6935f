/*
 * Tests DeviceActivity on mobile and on wifi. Robolectric shadows supply the cell, the service
 * state, a sticky battery broadcast and a GPS fix; the test checks the shown fields and then a
 * live signal change in the graph. The wifi test sets a connected wifi network, checks the mobile
 * and satellite parts are hidden, then feeds access point data and an RSSI broadcast. graphText
 * and bars draw the graph onto an off-screen canvas and read back what Robolectric's ShadowCanvas
 * recorded.
 */
package com.tm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

/** The device screen with the mobile cell or the wifi, the live signal, battery and location. */
public class DeviceTest extends AppTest {

	/**
	 * The application context, through which every system service shadow here is reached.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceShowsTheMobileCellLiveSignalBatteryAndLocation() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Set before the EULA and the service start, so the service sees the network type and cell
		// when it starts.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		GsmCellLocation cell = new GsmCellLocation();
		// 0x2162E is 136750 = 2 × 65536 + 5678; the screen shows it split into cell id 5678 and
		// extension 2, as asserted below.
		cell.setLacAndCid(4711, 0x2162E);
		shadowOf(tm).setCellLocation(cell);
		acceptEula();
		startService();
		// The service state is set after the service has started; the screen reads it when it
		// opens.
		ServiceState state = new ServiceState();
		state.setState(ServiceState.STATE_IN_SERVICE);
		state.setOperatorName("Example Mobile", "Example", "26201");
		state.setRoaming(true);
		shadowOf(tm).setServiceState(state);
		// 80 of a scale of 100 shows as 80%, 4100 mV as "4.1 V", and 285 tenths of a degree as
		// "28.5 °C".
		battery(80, 4100, 285);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.520008);
		fix.setLongitude(13.404954);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Delivers the simulated fix and the broadcasts before the screen is built.
		ShadowLooper.idleMainLooper();

		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		assertEquals("Example Mobile", text(device, R.id.txtoperator));
		assertEquals("26201", text(device, R.id.txtoperatornum));
		assertEquals("yes", text(device, R.id.txtroaming));
		assertEquals("4711", text(device, R.id.txtlac));
		assertEquals("5678", text(device, R.id.txtcellId));
		assertEquals("2", text(device, R.id.txtcellIdext));
		assertEquals("80%", text(device, R.id.txtLevel));
		assertEquals("4.1 V", text(device, R.id.txtVoltage));
		assertEquals("28.5 °C", text(device, R.id.txtTemperature));
		// Coordinates show with seven decimals, so 52.520008 becomes "52.5200080"; an accuracy of
		// 12 shows as "12 m".
		assertEquals("52.5200080", text(device.findViewById(R.id.GPS_Item), R.id.txtGPSLatitude));
		assertEquals("13.4049540", text(device.findViewById(R.id.GPS_Item), R.id.txtGPSLongitude));
		assertEquals("12 m", text(device.findViewById(R.id.GPS_Item), R.id.txtGPSAccuracy));

		// Changed after the screen is open, to check that the graph picks up a live value of -83.
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).build()))
				.build());
		ShadowLooper.idleMainLooper();
		assertTrue(graphText(device).contains("-83"));
	}

	@Test
	public void onWifiTheDeviceShowsTheAccessPointAndItsLiveSignalAndNoFix() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi network as the active one makes the screen hide the mobile section.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		acceptEula();
		startService();
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		assertEquals(View.GONE, device.findViewById(R.id.txtMobile).getVisibility());
		// without a fix the location panel says so and shows no satellites
		assertEquals("not available", text(device.findViewById(R.id.GPS_Item), R.id.txtGPSDate));
		assertEquals("", text(device.findViewById(R.id.GPS_Item), R.id.txtGPSLatitude));
		assertEquals(View.GONE, device.findViewById(R.id.Sat_Item).getVisibility());

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setRssi(-61);
		shadowOf(info).setLinkSpeed(54);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);
		// The RSSI broadcast makes the open screen reread the connection info set above.
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		// The screen shows the SSID inside double quotes.
		assertEquals("\"HomeNet\"", text(device, R.id.txtSSID));
		assertEquals("00:11:22:33:44:55", text(device, R.id.txtBSSID));
		assertEquals("54 Mbps", text(device, R.id.txtSpeed));
		assertTrue(graphText(device).contains("-61"));
		// An RSSI of -61 draws exactly one bar.
		assertEquals(1, bars(device));
	}

	/** the battery state Android sends to the service */
	private void battery(int level, int millivolt, int tenthDegrees) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, millivolt);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthDegrees);
		intent.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		app.sendStickyBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/** the texts the signal graph draws */
	private static String graphText(Activity device) {
		// The graph is the first child of its container. It is measured and laid out at 480x200
		// before drawing, so its draw calls have a size.
		View graph = ((ViewGroup) device.findViewById(R.id.signalStrengthGraph)).getChildAt(0);
		graph.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, 480, 200);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		StringBuilder texts = new StringBuilder();
		// Joins every text the canvas recorded, each followed by '|', so callers can search for a
		// value.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
		}
		return texts.toString();
	}

	/** how many signal bars the graph draws (the empty slots have no height) */
	private static int bars(Activity device) {
		// Draws without measuring, so it depends on the graph having been laid out already; in the
		// wifi test, graphText does this just before.
		View graph = ((ViewGroup) device.findViewById(R.id.signalStrengthGraph)).getChildAt(0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		int bars = 0;
		for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
			ShadowCanvas.RectPaintHistoryEvent rect = shadowOf(canvas).getDrawnRect(i);
			// Counts only the rectangles drawn in the bar paint's colour with a positive height;
			// empty slots are drawn with zero height.
			if (rect.paint.getColor() == 0xFFF50B02 && rect.bottom > rect.top) {
				bars++;
			}
		}
		return bars;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Looks up the text inside a given view, such as the GPS panel, rather than the whole
	 * activity.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
