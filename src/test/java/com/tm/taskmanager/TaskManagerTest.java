/*
 * Checks the task manager screen against a faked system. Each test registers processes and
 * installs matching packages, then opens TaskManagerActivity and reads its ListView rows. The
 * activity loads its list off the main thread behind a progress dialog. So after opening the
 * screen and after each stop, the tests call awaitList, which waits out the dialog and lays out
 * the list so its rows exist. Stopping is seen through the shadow's background package, the
 * package last passed to killBackgroundProcesses. The processes field reaches the shadow only in
 * openTaskManager, so every process call must come before it.
 */
package com.tm.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The task manager lists the running background apps and stops the selected ones. */
public class TaskManagerTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Handed to the shadow ActivityManager in openTaskManager; the list's size at each add gives
	 * that process its pid.
	 */
	private final List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();

	@Test
	public void taskManagerListsBackgroundAppsAndStopsTheSelectedOne() throws Exception {
		process("org.example.mail", "Mail", 10061, RunningAppProcessInfo.IMPORTANCE_SERVICE);
		process("org.example.browser", "Browser", 10062, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		process("org.example.launcher", "Launcher", 10063, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		process("system", "System", 1000, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 700 × 1024 × 1024 = 734003200 bytes, which the header must show as 700 MB, so the
		// screen's MB is 1024².
		memory.availMem = 700L * 1024 * 1024;
		shadowOf(activityManager()).setMemoryInfo(memory);
		TaskManagerActivity tasks = openTaskManager();

		assertEquals("剩余内存: 700 MB", ((TextView) tasks.findViewById(R.id.tv_lv_general_header_left_2)).getText().toString());
		// The foreground Launcher and the uid 1000 System process are left out, leaving only
		// Browser then Mail.
		assertEquals("[Browser, Mail]", names(tasks).toString());
		((CheckBox) row(tasks, "Browser").findViewById(R.id.CheckBox)).performClick();
		button(tasks, "Stop selected").performClick();
		awaitList(tasks);
		// The browser's package, the only checked row, is the one handed to
		// killBackgroundProcesses.
		assertEquals("org.example.browser", shadowOf(activityManager()).getBackgroundPackage());
	}

	@Test
	public void clearedSelectionStopsNothingAndTheOwnProcessIsNeverStopped() throws Exception {
		process("org.example.mail", "Mail", 10061, RunningAppProcessInfo.IMPORTANCE_SERVICE);
		RunningAppProcessInfo own = process(app.getPackageName(), "TM", 10064, RunningAppProcessInfo.IMPORTANCE_SERVICE);
		// Gives the own row this process's pid as well as the own package name.
		own.pid = android.os.Process.myPid();
		TaskManagerActivity tasks = openTaskManager();

		((CheckBox) row(tasks, "Mail").findViewById(R.id.CheckBox)).performClick();
		button(tasks, "Clear selection").performClick();
		// Runs the work the clear click posted before Stop selected is pressed.
		ShadowLooper.idleMainLooper();
		button(tasks, "Stop selected").performClick();
		awaitList(tasks);
		// Still null: no package reached killBackgroundProcesses, because the cleared checkbox
		// left nothing selected.
		assertNull(shadowOf(activityManager()).getBackgroundPackage());

		((CheckBox) row(tasks, "TM").findViewById(R.id.CheckBox)).performClick();
		button(tasks, "Stop selected").performClick();
		awaitList(tasks);
		// Selecting only the own row gives this toast and no kill.
		assertEquals("Cannot kill own process.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activityManager()).getBackgroundPackage());
	}

	private TaskManagerActivity openTaskManager() throws Exception {
		// Hands every process registered so far to the shadow before the activity is built and
		// loads its list.
		shadowOf(activityManager()).setProcesses(processes);
		acceptEula();
		startService();
		TaskManagerActivity tasks = Robolectric.buildActivity(TaskManagerActivity.class).setup().visible().get();
		awaitList(tasks);
		return tasks;
	}

	/** an installed app with a running process */
	private RunningAppProcessInfo process(String pkg, String label, int uid, int importance) {
		// The app under test is already installed, so for its own package only the label is set;
		// other packages are installed with their label and uid so the screen can name them.
		if (!pkg.equals(app.getPackageName())) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.uid = uid;
			info.applicationInfo.nonLocalizedLabel = label;
			shadowOf(app.getPackageManager()).installPackage(info);
		} else {
			app.getApplicationInfo().nonLocalizedLabel = label;
		}
		// Each process gets its own pid, 3000 plus its index: the first gets 3000, the second
		// 3001.
		RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, 3000 + processes.size(), new String[] { pkg });
		p.uid = uid;
		p.importance = importance;
		processes.add(p);
		return p;
	}

	private ActivityManager activityManager() {
		return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** the list is loaded on a worker thread and shown on the main thread, with a wait dialog meanwhile */
	private static void awaitList(TaskManagerActivity tasks) throws InterruptedException {
		// At most 100 rounds of 20 ms, about 2 s, while the dialog shows; each round runs the
		// main-thread work the loader posted. If the dialog was never created, the loop ends at
		// once.
		for (int i = 0; i < 100 && (tasks.m_ProgressDialog != null && tasks.m_ProgressDialog.isShowing()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ListView list = tasks.getListView();
		// A ListView creates its rows as children only in a layout pass, so without this 480 × 800
		// measure and layout, names and row would find none.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static List<String> names(TaskManagerActivity tasks) {
		List<String> names = new ArrayList<String>();
		ListView list = tasks.getListView();
		// Only rows that fit in the 800 px layout are children, so entries further down are not
		// seen.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.Name)).getText().toString());
		}
		return names;
	}

	private static View row(TaskManagerActivity tasks, String name) {
		ListView list = tasks.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.Name)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static Button button(TaskManagerActivity tasks, String text) {
		ArrayList<View> found = new ArrayList<View>();
		((ViewGroup) tasks.getWindow().getDecorView()).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}
}
