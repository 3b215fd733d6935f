/*
 * Builds the bottom tab bar that each screen reuses to switch between six activities.
 * createInstance makes a single instance and records the activity now showing. Static maps pair
 * each activity class with its tab views, its active and passive icons, and a scroll offset.
 * addFooterbar, called once the activity's layout is in place, resets all tabs to passive, wires
 * clicks on the other tabs, highlights the current one and restores the scroll. Switching saves
 * the bar's scroll position, starts the target without animation and finishes the current
 * activity, so the next screen continues from the same position.
 */
package com.tm.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.device.DeviceActivity;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.SettingsActivity;
import com.tm.quality.QualityActivity;
import com.tm.speedtest.SpeedTestActivity;
import com.tm.taskmanager.TaskManagerActivity;
import com.tm.usage.UsageActivity;
import com.tm.view.R;

import java.util.HashMap;
import java.util.Map;

public class Footerbar {

/**
 * For each activity: [0] is the text view id, [1] the icon view id, [2] the active icon drawable
 * and [3] the passive icon drawable.
 */
private static HashMap<Class<? extends Activity>, Integer[]> link_textview;
/**
 * Horizontal offset that the bar smoothly scrolls to when the keyed activity is shown.
 */
private static HashMap<Class<? extends Activity>, Integer> target_scroll;
private static Activity _current_activity;
static Footerbar sFB;
/**
 * True only when the current activity is one of the mapped tabs. createInstance resets it to
 * false, and addOnClickListeners sets it.
 */
private static boolean isMain;

private int nLastImageViewId;
private int nLastTextViewId;
private Context _ctx;

    private Footerbar (Activity activity) {

        //static reference to all possible scroll-positions (button for activity on the bar)
        target_scroll = new HashMap<Class<? extends Activity>, Integer>(6);
        target_scroll.put(SpeedTestActivity.class, 0); //first button
        target_scroll.put(UsageActivity.class, 0); //first button
        target_scroll.put(QualityActivity.class, 0); //first button
        target_scroll.put(DeviceActivity.class, 200); //above, middle of scroll-area
        target_scroll.put(TaskManagerActivity.class, 200); //above, middle of scroll-area
        target_scroll.put(SettingsActivity.class, 200); //above, middle of scroll-area

        //convenient static references for onClick to switch activities
        link_textview = new HashMap<Class<? extends Activity>, Integer[]>(6);
        link_textview.put(SpeedTestActivity.class, new Integer[]{ R.id.start_speedtest_txt, R.id.start_speedtest_ic, R.drawable.speed_aktiv, R.drawable.speed_passiv });
        link_textview.put(UsageActivity.class, new Integer[]{ R.id.start_usage_txt, R.id.start_usage_ic, R.drawable.usage_aktiv, R.drawable.usage_passiv });
        link_textview.put(QualityActivity.class, new Integer[]{ R.id.start_quality_txt, R.id.start_quality_ic, R.drawable.quality_aktiv, R.drawable.quality_passiv });
        link_textview.put(DeviceActivity.class, new Integer[]{ R.id.start_device_txt, R.id.start_device_ic, R.drawable.device_aktiv, R.drawable.device_passiv });
        link_textview.put(TaskManagerActivity.class, new Integer[]{ R.id.start_task_txt, R.id.start_task_ic, R.drawable.task_aktiv, R.drawable.task_passiv });
        link_textview.put(SettingsActivity.class, new Integer[]{ R.id.start_settings_txt, R.id.start_settings_ic, R.drawable.settings_aktiv, R.drawable.settings_passiv });

        //start with scroll position 0
        x_position = 0;
        y_position = 0;

        _current_activity = activity;
        isMain = false;
    }

    /**
     * Later calls reuse the existing instance but still swap in the new activity and clear isMain.
     * Each screen must therefore call this before addFooterbar.
     */
    public static Footerbar createInstance(Activity activity) {
        _current_activity = activity;
        isMain = false;

        if (sFB == null) {
            sFB = new Footerbar(activity);
        }
        return sFB;
    }
    public static Footerbar getInstance() {return sFB;}
    public static Footerbar getInstance(Activity activity) {
        return createInstance(activity);
    }

/**
 * _ctx is set first because addOnClickListeners reads colours through it. scrollToView runs last
 * and only posts its work to run later.
 */
public void addFooterbar() {
_ctx = _current_activity.getApplicationContext();
_current_activity.overridePendingTransition(0, 0);
addDebugActivity();
addOnClickListeners();
scrollToView();
}

private void addDebugActivity() {
ImageView iv = ( ImageView ) _current_activity.findViewById(R.id.start_debug_ic);
iv.setVisibility(View.GONE);

TextView txt = ( TextView ) _current_activity.findViewById(R.id.start_debug_txt);
txt.setVisibility(View.GONE);
}

/**
 * Activities not in target_scroll leave the bar where the layout puts it.
 */
private void scrollToView() {
if (target_scroll.containsKey(_current_activity.getClass())) {
final int targetscroll = target_scroll.get(_current_activity.getClass());
final HorizontalScrollView hsv = ( HorizontalScrollView ) _current_activity.findViewById(R.id.elem_tab_bar);
final Runnable action = new Runnable() {
@Override
public void run() {
hsv.scrollTo(getLastPosition()[0], getLastPosition()[1]);
hsv.smoothScrollTo(targetscroll, 0);
}
};
// Posted so it runs after layout. Jumping to the saved position first makes the smooth scroll
// start where the previous screen left the bar; for example, it moves from a saved 150 to 0 when
// UsageActivity opens.
hsv.post(action); //put this action in the queue, starting with the next request / loop
}
}

private void addOnClickListeners() {
for (Map.Entry<Class<? extends Activity>, Integer[]> entry : link_textview.entrySet()) {
final Class<? extends Activity> activity = entry.getKey();

//Texts on footer
Integer txt_view_id = entry.getValue()[0];
TextView txt = ( TextView ) _current_activity.findViewById(txt_view_id);
txt.setTextColor(_ctx.getResources().getColor(R.color.radioopt_cyan));

//Icons on footer
Integer ic_view_id = entry.getValue()[1];
final Integer ic_view_drawable_id = entry.getValue()[3];
final ImageView iv = ( ImageView ) _current_activity.findViewById(ic_view_id);
iv.setImageResource(ic_view_drawable_id);

// Tabs for other activities get a click listener. The current activity's tab gets none; instead it
// is highlighted and remembered as the last focused entry.
if (!activity.isInstance(_current_activity)) {

View.OnClickListener startActivityListener = new View.OnClickListener() {

@Override
public void onClick(View v) {
getIntentAndStartActivity(activity);
}
};

txt.setOnClickListener(startActivityListener);
iv.setOnClickListener(startActivityListener);
}
else {
    highlight(entry);
    setCurrentActivityIsMain(true);
    setCurrentViews(entry);
}
}

// When the current activity has no tab, the tab remembered from an earlier screen stays
// highlighted. That entry is null until a mapped activity has been shown, and highlight ignores
// null.
if (!getIfCurrentActivityIsMain())
    highlight(getLastFocusedViews());
}


    private void setCurrentActivityIsMain (boolean _isMain) {
            isMain = _isMain;
    }

    private boolean getIfCurrentActivityIsMain () {
        return isMain;
    }

    private Map.Entry<Class<? extends Activity>, Integer[]> _entry; //to save current focused views
    private void setCurrentViews (Map.Entry<Class<? extends Activity>, Integer[]> entry) {
        _entry = entry;
    }

    private Map.Entry<Class<? extends Activity>, Integer[]> getLastFocusedViews () {
        return _entry;
    }

/**
 * The scroll position is stored before finish because the same instance serves the next activity,
 * and scrollToView reads the position there.
 */
private void getIntentAndStartActivity(Class<? extends Activity> activity) {
HorizontalScrollView scroll = ( HorizontalScrollView ) _current_activity.findViewById(R.id.elem_tab_bar);
setCurrentPosition(scroll.getScrollX(), scroll.getScrollY()); //save the current position

Intent intent = new Intent(_current_activity, activity);
intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
// The no-animation flag together with the zero transition override makes the screen switch
// instant.
_current_activity.overridePendingTransition(0, 0);
_current_activity.startActivity(intent);
_current_activity.finish();
}

int x_position; //current scroll position, x-axis
    int y_position; //current scroll position, y-axis

    private void setCurrentPosition (int x, int y) {
        x_position = x;
        y_position = y;
    }

    private int[] getLastPosition() {
        int[] position = new int[]{x_position, y_position};
        return position;
    }

    /**
     * Shows the active icon with white bold text and makes both views unclickable, so the open tab
     * cannot restart its own activity.
     */
    private void highlight(Map.Entry<Class<? extends Activity>, Integer[]> entry) {
        if (entry!=null) {
            //disable press of currently opened tab
            ImageView iv = ( ImageView ) _current_activity.findViewById(entry.getValue()[1]);
            iv.setImageDrawable(TMCoreMediator.getAppContext().getResources().getDrawable(entry.getValue()[2]));
            TextView view = ( TextView ) _current_activity.findViewById(entry.getValue()[0]);
            view.setTextColor(Color.WHITE);
            view.setTypeface(null, Typeface.BOLD);
            iv.setClickable(false);
            view.setClickable(false);
        }
    }

/**
 * Re-applies the passive icon and text colour to every tab, then highlights the current activity's
 * tab. Listeners and scroll are left unchanged. It relies on _ctx having been set by an earlier
 * addFooterbar.
 */
public void update() {
for (Map.Entry<Class<? extends Activity>, Integer[]> entry : link_textview.entrySet()) {
final Class<? extends Activity> activity = entry.getKey();

//Texts on footer
Integer txt_view_id = entry.getValue()[0];
TextView txt = ( TextView ) _current_activity.findViewById(txt_view_id);
txt.setTextColor(_ctx.getResources().getColor(R.drawable.selector_footerbar_txt));

//Icons on footer
Integer ic_view_id = entry.getValue()[1];
final Integer ic_view_drawable_id = entry.getValue()[3];
final ImageView iv = ( ImageView ) _current_activity.findViewById(ic_view_id);
iv.setImageResource(ic_view_drawable_id);
if (activity.isInstance(_current_activity)) {
highlight(entry);
}
}
}
}
