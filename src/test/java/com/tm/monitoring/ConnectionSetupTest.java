/*
 * Checks the hourly connection-setup test. A success is counted, rated and shown on the Quality
 * screen. A failure, made by stopping the stub store, is counted, queued as an incident message
 * and makes the location row visible.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.quality.QualityActivity;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The hourly connection-setup test is stored and shown on the Quality screen. */
public class ConnectionSetupTest extends AppTest {

	@Test
	public void hourlySetupIsStoredAndShownOnQuality() {
		acceptEula();
		TMService service = startService();
		// the first trace update after the start runs the test
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// One success out of one setup gives the rate of 100, which the screen shows as "100.00
		// %".
		assertTrue(Background.await(() -> TMMonitor.getNumOfConnSetups() == 1));
		assertEquals(100, TMMonitor.getConnSetupRate());

		// not again within the hour
		Background.alarm(service);
		Background.run(500);
		assertEquals(1, TMMonitor.getNumOfConnSetups());

		Activity quality = Robolectric.buildActivity(QualityActivity.class).setup().get();
		assertEquals("100.00 %", ((TextView) quality.findViewById(R.id.txt_data_service1)).getText().toString());
		// With no failed setup the location row stays hidden.
		assertEquals(View.INVISIBLE, quality.findViewById(R.id.data_location).getVisibility());
	}

	@Test
	public void failedSetupCountsAsFailureAndIsKeptForTheStore() {
		acceptEula();
		startService();
		// Stopping the stub server makes the setup fail. The finally block restarts it so later
		// steps and tests reach it even if an assertion fails.
		StubServer.stop();
		try {
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			assertTrue(Background.await(() -> TMMonitor.getNumOfConnSetupFailed() == 1));
			// the incident report waits for the store
			assertTrue(Background.await(() -> TMCoreMediator.getDataHelper().qTxMessagesGetSize() == 1));
		} finally {
			StubServer.start();
		}
		// With no success the rate is 0, which the screen formats as ".00 %", without a leading
		// zero.
		assertEquals(0, TMMonitor.getConnSetupRate());
		assertEquals(1, TMMonitor.getConnSetupsFailed().size());

		Activity quality = Robolectric.buildActivity(QualityActivity.class).setup().get();
		assertEquals(".00 %", ((TextView) quality.findViewById(R.id.txt_data_service1)).getText().toString());
		assertEquals(View.VISIBLE, quality.findViewById(R.id.data_location).getVisibility());
	}
}
