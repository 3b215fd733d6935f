/*
 * A Robolectric driver that walks the app's first start and records each screen it reaches. It
 * starts the report server and builds the launcher activity. If the splash asks for
 * MonitorWidgetConfigure, it captures and accepts the EULA dialog and feeds the result back to the
 * splash. Next it starts any service the app requested, then polls for the next activity and
 * builds and captures it. save renders a view at 480x800 to a PNG and writes its visible texts
 * beside it.
 */
package com.tm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tm.main.SplashScreenActivity;
import com.tm.monitoring.TMService;
import com.tm.widget.MonitorWidgetConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import stubserver.StubServer;

/**
 * Starts the app as Android would (manifest's Application, then the launcher activity) with the
 * stand-in server up; leaves a PNG and the texts of each screen it reaches under target/screens/.
 * Not part of the test run: README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Relative path, so the files land under the working directory of the run.
	 */
	static final File OUT = new File("target/screens");

	@Test
	public void start() throws Exception {
		// Started first, so requests made during the splash's setup reach the server.
		StubServer.start();
		OUT.mkdirs();
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// Takes the first activity the splash started off the shadow's queue; the loop below looks
		// for the next one.
		Intent eula = shadowOf(splash.get()).getNextStartedActivity();
		if (eula != null && eula.getComponent().getClassName().equals(MonitorWidgetConfigure.class.getName())) {
			Activity configure = Robolectric.buildActivity(MonitorWidgetConfigure.class, eula).setup().get();
			// Lets the dialog the configure screen posts appear before it is captured.
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			save("1-eula", dialog.getWindow().getDecorView());
			dialog.findViewById(com.tm.view.R.id.info_ok).performClick();
			ShadowLooper.idleMainLooper();
			// The splash receives RESULT_OK only when accepting the EULA made the configure screen
			// finish, and RESULT_CANCELED otherwise.
			shadowOf(splash.get()).receiveResult(eula, configure.isFinishing() ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		}
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent service = app.getNextStartedService();
		if (service != null) {
			// startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
			Robolectric.buildService(TMService.class, service).create().startCommand(0, 1);
		}
		Intent usage = null;
		// Polls up to 100 times at 50 ms, about 5 seconds, and checks the splash's queue and then
		// the application's, since the next start may come from either context.
		for (int i = 0; i < 100 && usage == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			usage = shadowOf(splash.get()).getNextStartedActivity();
			if (usage == null) {
				usage = app.getNextStartedActivity();
			}
		}
		if (usage != null) {
			// Builds whichever activity was started, by the class name in its intent.
			Activity screen = Robolectric.buildActivity(Class.forName(usage.getComponent().getClassName()).asSubclass(Activity.class), usage).setup().get();
			ShadowLooper.idleMainLooper();
			save("2-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
		}
	}

	static void save(String name, View root) throws Exception {
		// Measured and laid out by hand at exactly 480x800, because the decor view is drawn
		// straight into a bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (PrintWriter w = new PrintWriter(new File(OUT, name + ".txt"))) {
			texts(root, w);
		}
		System.out.println("screen " + name + " -> " + new File(OUT, name + ".png").getAbsolutePath());
	}

	/**
	 * Depth-first walk that skips invisible and gone subtrees and prints each non-empty TextView
	 * text, including button labels, one per line in view order.
	 */
	static void texts(View v, PrintWriter w) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			w.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), w);
			}
		}
	}
}
