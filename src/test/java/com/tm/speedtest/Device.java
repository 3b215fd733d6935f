/*
 * Gives the tests a simulated phone and the time control they need. inGermany sets a German HSPA
 * network and a GPS fix in Munich on the Robolectric shadows. passUntil lets real time pass while
 * moving Robolectric's main looper forward by the same amount, so code on real threads and code on
 * the main looper both make progress. loadPage does the browser work that Robolectric's WebView
 * leaves out.
 */
package com.tm.speedtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The phone the speed tests run on, as far as Robolectric does not play it itself. */
public final class Device {

	/**
	 * Only static helpers, so no instances can be made.
	 */
	private Device() {
	}

	/** on a German HSPA network (country "de", operator 26201) with a location fix in Munich */
	public static void inGermany() {
		Context ctx = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("de");
		shadowOf(tm).setNetworkOperator("26201");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(48.137);
		loc.setLongitude(11.575);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		// The fix is delivered to the app as a GPS update, with its time set to the current wall
		// clock so that it counts as a recent fix.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	/**
	 * Lets time pass as on a device until done or maxMillis passed; returns done. The app's
	 * transfer threads work in real time, and Robolectric's clock (SystemClock, delayed messages)
	 * follows the real time in steps of about 10 ms while the main looper runs its messages.
	 */
	public static boolean passUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
		final long start = System.nanoTime();
		long last = start;
		// done is checked before any time passes, so a condition that is already true returns true
		// at once.
		while (!done.getAsBoolean()) {
			// maxMillis is turned into nanoseconds; the check uses the time of the last step, so
			// the loop can run one 10 ms step past the limit.
			if (last - start > maxMillis * 1000000L) {
				return false;
			}
			Thread.sleep(10);
			final long now = System.nanoTime();
			// Moves the main looper forward by exactly the real time that has passed since the
			// last step, so Robolectric's clock keeps up with the real one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
		}
		return true;
	}

	/**
	 * Robolectric's WebView loads nothing, so this does the browser engine's part: it loads the
	 * page last asked for in view from the stand-in and reports its start and end to the app's
	 * WebViewClient. Returns the HTTP status.
	 */
	public static int loadPage(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// onPageStarted comes before the request and onPageFinished after the whole body is read,
		// the order in which the app's client sees a real load.
		client.onPageStarted(view, url, null);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.getInputStream().readAllBytes();
		client.onPageFinished(view, url);
		// Any I/O failure comes out of this method as an exception instead of a status code.
		return conn.getResponseCode();
	}
}
