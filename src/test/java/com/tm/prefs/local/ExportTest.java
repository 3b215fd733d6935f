/*
 * Runs the settings screen's export rows against a phone with known usage and checks the text
 * files they share. Before the settings open, the setup accepts the EULA, boots the device
 * counters and starts the service. It also books 3 MB received and 1 MB sent on mobile. Each test
 * then opens a plan section and taps an export row. It follows the resulting send intent to its
 * stream URI and reads that file from disk to match whole rows.
 */
package com.tm.prefs.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.tm.AppTest;
import com.tm.monitoring.CDRData;
import com.tm.monitoring.TMCoreMediator;
import com.tm.speedtest.SpeedtestEntry;
import com.tm.usage.DeviceUsage;
import com.tm.usage.UsageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The exports of the traffic, voice, SMS and speed-test history from the settings. */
public class ExportTest extends AppTest {

	SettingsActivity settings;

	@Before
	public void phoneInUse() {
		acceptEula();
		DeviceUsage.boot();
		startService();
		// 3 << 20 is 3 MB received and 1 << 20 is 1 MB sent. The traffic file reports them as 4 MB
		// total, 3 MB download and 1 MB upload.
		DeviceUsage.mobile(3 << 20, 1 << 20);
		// the app opens on the Usage screen; the settings are a tab away
		Robolectric.buildActivity(UsageActivity.class).setup();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void trafficExportWritesTheUsageOfEachEntryAndSharesTheFile() throws IOException {
		// The export row is tapped from within the traffic section, as the user reaches it.
		clickPreference(settings, "PLAN_TRAFFIC");
		Intent send = export("EXPORT_TRAFFIC_DATA");
		assertEquals("text/plain", send.getType());
		assertEquals("Traffic status", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String file = sharedFile(send);
		assertTrue(file.contains("App Name;Package Name;Period;TotalWifi;DownloadWifi;UploadWifi;TotalMobile;DownloadMobile;UploadMobile\n"));
		// No Wi-Fi traffic was booked, so the Wi-Fi columns read 0 B. Today and the current month
		// show the same mobile figures because all the traffic happened today.
		assertTrue(file.contains("Total Traffic;;\n;;TODAY;0 B;0 B;0 B;4 MB;3 MB;1 MB;\n"));
		assertTrue(file.contains(";;CURRENTMONTH;0 B;0 B;0 B;4 MB;3 MB;1 MB;\n"));
	}

	@Test
	public void voiceSmsAndSpeedTestExportsWriteTheirRecords() throws IOException {
		long now = System.currentTimeMillis();
		// All records share one timestamp, so each exported line can be matched by that exact
		// value. 125 and 1 land in the duration column.
		DeviceUsage.record(now, CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_OUT, 125);
		DeviceUsage.record(now, CDRData.CDR_TYPE_CALL_FAILURE, CDRData.CDR_DIR_IN, 1);
		DeviceUsage.record(now, CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 2);
		SpeedtestEntry test = new SpeedtestEntry();
		test.setSpeed(7300);
		test.setSpeedUpload(1200);
		// The exported row begins with the entry's own getTime value, followed by the download and
		// upload speeds.
		TMCoreMediator.getInstance().saveSpeedTest(test);

		clickPreference(settings, "PLAN_VOICE");
		String voice = sharedFile(export("EXPORT_TRAFFIC_VOICE"));
		assertTrue(voice.contains("Date [ms];State ;Direction ;Duration [s];\n"));
		assertTrue(voice.contains(now + ";OK;outgoing;125;\n"));
		assertTrue(voice.contains(now + ";Failed;incoming;1;\n"));

		clickPreference(settings, "PLAN_SMS");
		String sms = sharedFile(export("EXPORT_TRAFFIC_SMS"));
		assertTrue(sms.contains(now + ";OK;received;2;\n"));

		String speedTests = sharedFile(export("EXPORT_SPEEDTEST_DATA"));
		assertTrue(speedTests.contains(test.getTime() + ";7300;1200;"));
	}

	/** taps the export row; returns the ACTION_SEND intent handed to Android, directly or through the chooser */
	Intent export(String key) {
		clickPreference(settings, key);
		// getNextStartedActivity consumes the intent it returns, so each export call sees the
		// activity that its own tap started.
		Intent started = shadowOf(settings).getNextStartedActivity();
		// A chooser wraps the real share intent in EXTRA_INTENT, so it is unwrapped before the
		// action is checked.
		if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
			started = started.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, started.getAction());
		return started;
	}

	/** the text of the file the intent shares, read through its path as the receiving app does */
	static String sharedFile(Intent send) throws IOException {
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// normalize drops any "." or ".." parts of the URI path, so Files reads the file the URI
		// names.
		return new String(Files.readAllBytes(Paths.get(uri.getPath()).normalize()), StandardCharsets.UTF_8);
	}
}
