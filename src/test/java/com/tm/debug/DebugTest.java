/*
 * Drives DebugActivity after the EULA is accepted and the service started. One test checks the
 * counter text, then sends a trace and checks the server got a type 1 report, then shares the
 * database and checks the copy. The other switches the traffic trace on, advances the clock,
 * switches it off, and checks for a type 5 report that carries the CSV trace. button finds
 * controls by their label.
 */
package com.tm.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tm.AppTest;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.Report;

/** The debug screen shows the counters and sends a debug message, the traffic trace and the database. */
public class DebugTest extends AppTest {

	@Test
	public void debugScreenShowsCountersAndSendsTheMessageAndTheDatabase() throws Exception {
		acceptEula();
		startService();
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		String counters = ((TextView) debug.findViewById(R.id.viewDebug_Test)).getText().toString();
		// Checks the counter block by substrings, tabs included, so a change in the padding of a
		// label breaks the test.
		assertTrue(counters, counters.contains("app name:        \tcom.tm.widget"));
		assertTrue(counters, counters.contains("# service create success: \t1"));
		assertTrue(counters, counters.contains("connection setups (all):           \t"));
		assertTrue(counters, counters.contains("deviceId:"));

		button(debug, "Send trace").performClick();
		// Waits up to 10 seconds for one report; type 1 is what the Send trace button produces.
		List<Report> reports = server.awaitReports(1, 10000);
		assertEquals(1, reports.size());
		assertEquals(1, reports.get(0).type);

		button(debug, "Send database").performClick();
		Intent share = shadowOf(debug).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The database is copied to external storage; the share intent must point at that copy,
		// and the copy must match the original's length.
		File copy = new File(Environment.getExternalStorageDirectory(), "radioopt.db");
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(debug.getDatabasePath("radioopt.db").length(), copy.length());
	}

	@Test
	public void switchingTheTrafficTraceOffSendsItAsDebugFile() throws Exception {
		acceptEula();
		startService();
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		ToggleButton trace = (ToggleButton) debug.findViewById(R.id.viewDebug_togglebutton);
		trace.performClick();
		assertTrue(UtilsDebugTrafficTest.isTracking());
		// the monitor's next trace update reads the counters
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		trace.performClick();
		List<Report> reports = server.awaitReports(1, 10000);
		assertEquals(1, reports.size());
		// Switching the trace off sends it as a type 5 report.
		assertEquals(5, reports.get(0).type);
		assertTrue(reports.get(0).text, reports.get(0).text.contains("_TrafficTraceIfx_"));
		// Expects the CSV header, a CRLF, and then a row that begins with two digits, a dot, two
		// digits, a dot, four digits and a space.
		assertTrue(reports.get(0).text, reports.get(0).text.matches("(?s).*dtTimestamp;totalRx;totalTx;mobileRx;mobileTx.*\r\n\\d\\d\\.\\d\\d\\.\\d{4} .*"));
	}

	/**
	 * Returns the first view whose text contains the label, matched case-insensitively by
	 * findViewsWithText; throws IndexOutOfBoundsException if none matches.
	 */
	private static View button(DebugActivity debug, String text) {
		ArrayList<View> found = new ArrayList<View>();
		((ViewGroup) debug.getWindow().getDecorView()).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
