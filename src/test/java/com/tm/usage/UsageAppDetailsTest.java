/*
 * Checks the per-app usage list activity. Traffic is injected through DeviceUsage after boot and
 * service start; rows are rendered straight from the adapter and found by their shown process
 * name, and a tap on a row expands its detail view. The second test opens the list with no monitor
 * running and expects it to start TMService, finish and relaunch itself; the relaunch intent works
 * once the service is up. row idles the main looper before each getView so a rendered row reflects
 * pending updates.
 */
package com.tm.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMService;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The per-app details list. */
public class UsageAppDetailsTest extends AppTest {

	@Test
	public void listShowsEachTracedEntryAndATapExpandsIt() {
		acceptEula();
		DeviceUsage.boot();
		startService();
		// 3 << 20 is 3 MB received and 1 << 20 is 1 MB sent, so the total shows 4 MB and received
		// is 3/4, or 75 %.
		DeviceUsage.mobile(3 << 20, 1 << 20);

		UsageAppDetailsActivity details = Robolectric.buildActivity(UsageAppDetailsActivity.class).setup().get();
		ListView list = details.getListView();
		int total = position(list, "Total Traffic");
		View row = row(list, total);
		assertEquals("4 MB", text(row, R.id.txtRxTxM));
		assertEquals("75 %", text(row, R.id.txtRxM));
		assertEquals("0 B", text(row, R.id.txtRxTxW));
		// The detail view stays hidden until the row is tapped.
		assertEquals(View.GONE, row.findViewById(R.id.detailedInfo_today).getVisibility());

		// The tap passes a null view and the position as the id. The row is then rendered again to
		// see the expanded detail.
		list.performItemClick(null, total, total);
		View today = row(list, total).findViewById(R.id.detailedInfo_today);
		assertEquals(View.VISIBLE, today.getVisibility());
		assertEquals("4 MB", text(today, R.id.txtRxTxM));
		assertEquals("3 MB", text(today, R.id.txtRxM));
		assertEquals("1 MB", text(today, R.id.txtTxM));

		// The system entry is found by the name it shows, and its expanded default detail starts
		// with a hint text.
		int system = position(list, "系统流量");
		assertEquals("4 MB", text(row(list, system), R.id.txtRxTxM));
		list.performItemClick(null, system, system);
		TextView hint = (TextView) ((ViewGroup) row(list, system).findViewById(R.id.detailedInfo_default)).getChildAt(0);
		assertTrue(hint.getText().toString().startsWith("System Traffic"));
	}

	/** opened before the monitor runs, the list starts the service and opens itself again in its place */
	@Test
	public void listOpenedBeforeTheMonitorStartsTheServiceAndReopens() {
		acceptEula();
		// Clearing the started services makes sure the service peeked below is the one the
		// activity started.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		UsageAppDetailsActivity first = Robolectric.buildActivity(UsageAppDetailsActivity.class).setup().get();
		assertTrue(first.isFinishing());
		assertEquals(TMService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UsageAppDetailsActivity.class.getName(), again.getComponent().getClassName());

		// The relaunch intent captured above is reused once the service is running, and the list
		// then shows its entries.
		startService();
		assertNotNull(TMCoreMediator.getMonitor());
		UsageAppDetailsActivity details = Robolectric.buildActivity(UsageAppDetailsActivity.class, again).setup().get();
		assertTrue(position(details.getListView(), "Total Traffic") >= 0);
	}

	/** the row the list shows for the entry at the position */
	static View row(ListView list, int position) {
		ShadowLooper.idleMainLooper();
		// A null convertView builds a fresh row on each call, so no view is reused between
		// positions.
		return list.getAdapter().getView(position, null, list);
	}

	static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(text(row(list, i), R.id.ProcessName))) {
				return i;
			}
		}
		// Fails the test naming the missing entry, instead of returning a position callers would
		// index with.
		throw new AssertionError("no entry " + name);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
