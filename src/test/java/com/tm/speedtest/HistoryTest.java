/*
 * Checks the speed-test history list, its map screen and the storage rules behind them. Entries
 * are built with entry and stored through TMCoreMediator.saveSpeedTest, and then an activity is
 * built and the main looper idled so that the activity loads them. The checks read rows, map
 * bubbles, the exported CSV and the stored array, in which index 0 is the newest entry. The static
 * helpers here, entry, save, row, text, export and tap, are shared within the package.
 */
package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tm.AppTest;
import com.tm.monitoring.TMCoreMediator;
import com.tm.view.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The history list (export, delete all) and the map of tests; the rules they rest
 * on: the stored ping (http ping * 100000 + icmp ping) as the history shows it, the size limit of
 * the history and the orders of SpeedtestComparator.
 */
public class HistoryTest extends AppTest {

	/**
	 * A fixed time stamp in milliseconds; tests add small offsets to it so entries are ordered by
	 * time.
	 */
	private static final long T0 = 1700000000000L;

	@Test
	public void historyListsExportsAndDeletesAllTests() throws Exception {
		// Both entries have http ping 30 and icmp ping 25.5, so the lower value, 25.5, is the one
		// shown.
		save(entry(T0, 8000, 2000, 30 * 100000 + 25.5, 48.137, 11.575));
		save(entry(T0 + 60000, 9000, 3000, 30 * 100000 + 25.5, 48.137, 11.575));
		History history = Robolectric.buildActivity(History.class).setup().get();
		ShadowLooper.idleMainLooper();

		ListView list = history.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Clicking a row expands it, which makes its ping field filled in for the check below.
		shadowOf(list).performItemClick(0);
		View newest = row(list, 0);
		assertEquals("9000", text(newest, R.id.speed));
		assertEquals("3000", text(newest, R.id.speed_upload));
		assertEquals("25.5", text(newest, R.id.pingmin));

		history.findViewById(R.id.radioopt_speedtest_export).performClick();
		// The export is shared through an ACTION_SEND intent whose stream points to the file that
		// was written.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		List<String> csv = export(send);
		assertEquals("Date;Downloadspeed [kbps];Uploadspeed [kbps];Ping [ms];Website [ms];Latitude;Longitude;", csv.get(1));
		assertTrue(csv.get(2), csv.get(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;9000;3000;25.5;0;48.137;11.575;"));

		history.findViewById(R.id.radioopt_speedtest_delete).performClick();
		// Delete all waits for the OK of its confirmation dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, TMCoreMediator.getInstance().getSpeedtestEntries(0).length);
	}

	@Test
	public void mapShowsATestsSummaryAtItsMarkerAndDeletesIt() {
		save(entry(T0, 8000, 2000, 40 * 100000, 52.520, 13.405));
		save(entry(T0 + 60000, 9000, 3000, 30 * 100000 + 25.5, 48.137, 11.575));
		History_MapView map = Robolectric.buildActivity(History_MapView.class).setup().get();
		ShadowLooper.idleMainLooper();

		MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.mapViewLayout)).getChildAt(0);
		// One overlay holds the markers of both tests.
		assertEquals(1, mapView.getOverlays().size());
		// 48137000 and 11575000 are the newer entry's position in microdegrees.
		tap(mapView, new GeoPoint(48137000, 11575000));
		View bubble = mapView.getChildAt(0);
		assertEquals("9000", text(bubble, R.id.speed_map));
		assertEquals("3000", text(bubble, R.id.speed_upload_map));
		assertEquals("25.5", text(bubble, R.id.pingmax_map));

		// Child 0 is the bubble with the values; child 1 holds the trash icon, and its deletion
		// waits for the confirmation dialog.
		mapView.getChildAt(1).findViewById(R.id.trash_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
		SpeedtestEntry[] left = TMCoreMediator.getInstance().getSpeedtestEntries(0);
		assertEquals(1, left.length);
		// Only the newer entry, with 9000, was deleted; the other one, with 8000, is left.
		assertEquals(8000, left[0].getSpeed());
	}

	/** of 105 tests the map loads the newest 100; deleting one there keeps all the others */
	@Test
	public void mapDeletesOnlyTheTappedTestOfMoreThanAHundred() {
		for (int i = 0; i < 105; i++) {
			// Entry i has download speed i and latitude 48.000 + i * 0.001, so the tap at 48.104
			// below hits entry 104, the newest one.
			save(entry(T0 + i, i, 0, 0, 48.0 + i * 0.001, 11.5));
		}
		ActivityController<History_MapView> controller = Robolectric.buildActivity(History_MapView.class).setup();
		// A restart cycle must reload the entries without adding a second map view, which the
		// child count checks.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		ViewGroup layout = (ViewGroup) controller.get().findViewById(R.id.mapViewLayout);
		assertEquals(1, layout.getChildCount());
		MapView mapView = (MapView) layout.getChildAt(0);
		tap(mapView, new GeoPoint(48104000, 11500000));
		assertEquals("104", text(mapView.getChildAt(0), R.id.speed_map));

		mapView.getChildAt(1).findViewById(R.id.trash_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
		SpeedtestEntry[] left = TMCoreMediator.getInstance().getSpeedtestEntries(0);
		assertEquals(104, left.length);
		// After 104 is deleted, 103 is the newest one left and 0, which the map never loaded, is
		// still the oldest.
		assertEquals(103, left[0].getSpeed());
		assertEquals(0, left[103].getSpeed());
	}

	/** the ping is stored as http ping * 100000 + icmp ping; the lower one is shown, icmp 0 = failed */
	@Test
	public void historyShowsTheLowerOfIcmpAndHttpPing() throws Exception {
		// The ping shown is the lower of the two parts: 23.5 here, 20 for the second entry, 45 for
		// the third where icmp is 0, and 30 for the fourth where the http part is 0.
		save(entry(T0, 1, 1, 45 * 100000 + 23.5, 0, 0)); // icmp lower
		save(entry(T0 + 1, 2, 1, 20 * 100000 + 30, 0, 0)); // http lower
		save(entry(T0 + 2, 3, 1, 45 * 100000, 0, 0)); // icmp failed
		save(entry(T0 + 3, 4, 1, 30, 0, 0)); // http failed
		History history = Robolectric.buildActivity(History.class).setup().get();
		ShadowLooper.idleMainLooper();

		ListView list = history.getListView();
		// The list shows newest first, so the expected values run from the entry at T0 + 3 back to
		// the one at T0.
		String[] expected = { "30.0", "45.0", "20.0", "23.5" };
		for (int i = 0; i < expected.length; i++) {
			shadowOf(list).performItemClick(i);
			assertEquals(expected[i], text(row(list, i), R.id.pingmin));
		}
		history.findViewById(R.id.radioopt_speedtest_export).performClick();
		List<String> csv = export(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		for (int i = 0; i < expected.length; i++) {
			// Column 3 of each export row is the ping, and it must match the list row by row.
			assertEquals(expected[i], csv.get(2 + i).split(";")[3]);
		}
	}

	/** at 110 stored tests the history is cut back to the newest 100 */
	@Test
	public void historyKeepsTheNewestHundredTests() {
		for (int i = 0; i < 109; i++) {
			save(entry(T0 + i, i, 0, 0, 0, 0));
		}
		// 109 entries are below the limit, so none has been cut yet.
		assertEquals(109, TMCoreMediator.getInstance().getSpeedtestEntries(0).length);
		save(entry(T0 + 109, 109, 0, 0, 0, 0));
		SpeedtestEntry[] entries = TMCoreMediator.getInstance().getSpeedtestEntries(0);
		assertEquals(100, entries.length);
		assertEquals(109, entries[0].getSpeed());
		// The cut keeps speeds 109 down to 10, newest first, and drops the ten oldest, 0 to 9.
		assertEquals(10, entries[99].getSpeed());
	}

	@Test
	public void comparatorSortsByEachKey() {
		SpeedtestEntry a = entry(T0 + 2, 5000, 100, 20 * 100000 + 30, 0, 0); // ping 20 (http)
		SpeedtestEntry b = entry(T0, 7000, 300, 45 * 100000 + 10, 0, 0); // ping 10 (icmp)
		SpeedtestEntry c = entry(T0 + 1, 6000, 200, 40 * 100000, 0, 0); // ping 40 (icmp failed)
		a.network = "wlan";
		// By network, mobile comes before wlan; by date, the oldest comes first: b at T0, c at T0
		// + 1, a at T0 + 2.
		assertEquals(Arrays.asList(b, c, a), sorted(SpeedtestComparator.ORDER_BY_NETWORK, a, b, c));
		assertEquals(Arrays.asList(b, c, a), sorted(SpeedtestComparator.ORDER_BY_DATE, a, b, c));
		// Download and upload sort in rising order: a 5000/100, c 6000/200, b 7000/300.
		assertEquals(Arrays.asList(a, c, b), sorted(SpeedtestComparator.ORDER_BY_DOWNLOAD, a, b, c));
		assertEquals(Arrays.asList(a, c, b), sorted(SpeedtestComparator.ORDER_BY_UPLOAD, a, b, c));
		// By ping, each entry's lower part is compared: b 10, a 20, c 40.
		assertEquals(Arrays.asList(b, a, c), sorted(SpeedtestComparator.ORDER_BY_PING, a, b, c));
	}

	static SpeedtestEntry entry(long time, int down, int up, double ping, double lat, double lon) {
		SpeedtestEntry e = new SpeedtestEntry();
		e.time = time;
		e.speed = down;
		e.speedUpload = up;
		// The same combined ping value goes into min, avg and max, so every view of the ping reads
		// the same number.
		e.min = ping;
		e.avg = ping;
		e.max = ping;
		e.network = "mobile";
		e.setLatitude(lat);
		e.setLongitude(lon);
		return e;
	}

	static void save(SpeedtestEntry e) {
		TMCoreMediator.getInstance().saveSpeedTest(e);
	}

	static List<SpeedtestEntry> sorted(int order, SpeedtestEntry... entries) {
		// The array is cloned so that sorting leaves the caller's varargs array unchanged;
		// Arrays.asList gives a fixed-size list, which can still be sorted.
		List<SpeedtestEntry> list = Arrays.asList(entries.clone());
		list.sort(new SpeedtestComparator(order));
		return list;
	}

	/** the row the list shows for position */
	static View row(ListView list, int position) {
		// populateItems builds the child views, and the child index is the position minus the
		// first visible position.
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** the exported file named in the share intent, read from the app's files */
	static List<String> export(Intent send) throws Exception {
		// Only the file name is taken from the stream URI; the file is then read from the app's
		// private files directory.
		String name = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName();
		return Files.readAllLines(RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath());
	}

	/** a short tap on the map at point */
	static void tap(MapView mapView, GeoPoint point) {
		// Unlike QualityTest's tap, this one does not idle the looper, so callers that need the
		// result of the tap must idle themselves.
		android.graphics.Point p = mapView.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}
}
