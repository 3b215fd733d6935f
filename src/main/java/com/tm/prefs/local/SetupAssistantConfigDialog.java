/*
 * Shows a dialog where the user edits a usage limit and its period settings for data traffic,
 * voice or SMS. The current values come from the given SharedPreferences, and the edited values
 * are written back there when OK is pressed. showConfigDialog stores the view type and period,
 * then inflates and shows the dialog, sets the title, fills the pickers and wires the buttons.
 * Every later step looks views up through mConfigLayout, so the dialog has to be built first. The
 * view type picks the picker group and key family, and the period picks the MONTH, WEEK, DAY or
 * CUSTOM key suffix and the start-day controls.
 */
package com.tm.prefs.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvelio.android.picker.DayPicker;
import com.belvelio.android.picker.NumberPicker;
import com.belvelio.android.picker.UnitPicker;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

/**
 * Each showConfigDialog call overwrites all fields below. The button listeners read mConfigLayout,
 * mConfigDialog, mViewType and mPeriod when they are clicked, not when they are created.
 */
public class SetupAssistantConfigDialog {
	Activity mConfigActivity;
	TMCoreMediator mMediator;
	Context mCtx;
	/**
	 * Read by the setPicker methods and written by the getPicker methods. The same instance is
	 * handed to every SetupAssistantUtils created on save.
	 */
	SharedPreferences mSharedPrefs;
	AlertDialog mConfigDialog;
	/**
	 * Root of the inflated dialog layout. It is null until getConfigDialog runs, and every
	 * findViewById in this class goes through it.
	 */
	View mConfigLayout;
	// 1 = data, 2 = voice, 3 = SMS
	int mViewType;
	// 0 = month, 1 = week, 2 = day, 3 = custom
	int mPeriod;

	/**
	 * Tag for the per-step timing lines logged by showConfigDialog.
	 */
	protected static final String TAG = "RO.SetupAssistantConfig";

	/**
	 * Only stores references; nothing is inflated here. The activity is used for the dialog
	 * builder and the inflater, while mCtx comes from the mediator and is only passed on to
	 * SetupAssistantUtils.
	 */
	public SetupAssistantConfigDialog(Activity mActivity,
			SharedPreferences prefs) {
		mConfigActivity = mActivity;
		mMediator = TMCoreMediator.getInstance();
		mCtx = TMCoreMediator.getAppContext();
		mSharedPrefs = prefs;
	}

	/**
	 * The order of the four steps matters: title, content and buttons all need the layout that
	 * getConfigDialog inflates. Each step's elapsed milliseconds are logged.
	 */
	public void showConfigDialog(int viewType, int period) {
		mViewType = viewType;
		mPeriod = period;

		long start, end;
		start = System.currentTimeMillis();
		getConfigDialog();
		end = System.currentTimeMillis();
		LOG.dd(TAG, "getConfigDialog: " + (end - start));

		// Reusing the previous end as the new start chains the intervals, so the four logged
		// durations add up to the whole call.
		start = end;
		getConfigTitle();
		end = System.currentTimeMillis();
		LOG.dd(TAG, "getConfigTitle: " + (end - start));

		start = end;
		getConfigContent();
		end = System.currentTimeMillis();
		LOG.dd(TAG, "getConfigContent: " + (end - start));

		start = end;
		configureDialogButtons();
		end = System.currentTimeMillis();
		LOG.dd(TAG, "configureDialogButtons: " + (end - start));
	}

	/**
	 * Makes the needed view groups visible, then loads the stored values into the pickers. Type 1
	 * shows the traffic group, which has a number picker and a unit picker. Types 2 and 3 share
	 * the limit_voice_sms group, which has a single number picker. Any other view type leaves the
	 * layout as inflated, with no limit group shown.
	 */
	private void getConfigContent() {

		if (mViewType == 1) {
			/*
			 * get the view for the pickers before the data is set.
			 */
			TextView tv = (TextView) mConfigLayout.findViewById(R.id.limit_txt);
			tv.setText(R.string.radioopt_traffic_alarm_limit_d);
			RelativeLayout rlt = (RelativeLayout) mConfigLayout
					.findViewById(R.id.limit_traffic);
			rlt.setVisibility(View.VISIBLE);

			// Start-day views are made visible here, before setPickerData fills them.
			configureViewsForStartday();

			setPickerData();

		} else if (mViewType == 2) {
			TextView tv = (TextView) mConfigLayout.findViewById(R.id.limit_txt);
			tv.setText(R.string.radioopt_voice_alarm_limit_d);

			LinearLayout ll = (LinearLayout) mConfigLayout
					.findViewById(R.id.limit_voice_sms);
			ll.setVisibility(View.VISIBLE);

			configureViewsForStartday();
			setPickerVoice();

		} else if (mViewType == 3) {
			TextView tv = (TextView) mConfigLayout.findViewById(R.id.limit_txt);
			tv.setText(R.string.radioopt_sms_alarm_limit_d);

			LinearLayout ll = (LinearLayout) mConfigLayout
					.findViewById(R.id.limit_voice_sms);
			ll.setVisibility(View.VISIBLE);

			configureViewsForStartday();
			setPickerSMS();
		}

	}

	/**
	 * Loads the voice limit and the period's start settings. A missing key yields 0. The stored
	 * limit is a long, but it is narrowed to int for the picker; getPickerVoice writes an int
	 * widened to long, so those values round-trip unchanged. Month and custom use the numeric
	 * start_day_picker, week uses the DayPicker, and day has no start setting.
	 */
	private void setPickerVoice() {
		if (mPeriod == 0) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_VOICELIMIT_MONTH", 0);
			traffic_number.setCurrent((int) trafficlimit);

			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH_VOICE",
					0);
			startday.setCurrent(day);

		}

		else if (mPeriod == 1) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_VOICELIMIT_WEEK", 0);
			traffic_number.setCurrent((int) trafficlimit);

			DayPicker startday = (DayPicker) mConfigLayout
					.findViewById(R.id.start_day_of_week_picker);
			int day = mSharedPrefs.getInt(
					"PREF_STARTDAY_WEEK_VOICE", 0);
			startday.setCurrent(day);

		}

		else if (mPeriod == 2) {

			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_VOICELIMIT_DAY", 0);
			traffic_number.setCurrent((int) trafficlimit);

		}

		else if (mPeriod == 3) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_VOICELIMIT_CUSTOM", 0);
			traffic_number.setCurrent((int) trafficlimit);

			// Custom shares start_day_picker with the monthly period but reads its own key. It
			// also has a day-count picker.
			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = mSharedPrefs.getInt(
					"PREF_STARTDAY_CUSTOM_VOICE", 0);
			startday.setCurrent(day);

			NumberPicker numberday = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_of_day_picker);
			int numberdays = mSharedPrefs.getInt(
					"PREF_NUMBERDAY_CUSTOM_VOICE", 0);
			numberday.setCurrent(numberdays);
		}

	}

	/**
	 * The data limit is stored as one long. Tools splits it into a scaled number and a unit for
	 * the two pickers, and getPickerData reverses this with Tools.getTraffic_Limit. The
	 * period-to-picker layout matches the voice and SMS versions, except that the start-day keys
	 * have no suffix.
	 */
	private void setPickerData() {
		if (mPeriod == 0) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_TRAFFICLIMIT_MONTH", 0);
			traffic_number.setCurrent(Tools
					.getTraffic_Limit_Scaled(trafficlimit));
			traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));

			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 0);
			startday.setCurrent(day);

		}

		else if (mPeriod == 1) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_TRAFFICLIMIT_WEEK", 0);
			traffic_number.setCurrent(Tools
					.getTraffic_Limit_Scaled(trafficlimit));
			traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));

			DayPicker startday = (DayPicker) mConfigLayout
					.findViewById(R.id.start_day_of_week_picker);
			int day = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 0);
			startday.setCurrent(day);

		}

		else if (mPeriod == 2) {

			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_TRAFFICLIMIT_DAY", 0);
			traffic_number.setCurrent(Tools
					.getTraffic_Limit_Scaled(trafficlimit));
			traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));

		}

		else if (mPeriod == 3) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);
			long trafficlimit = mSharedPrefs.getLong(
					"PREF_TRAFFICLIMIT_CUSTOM", 0);
			traffic_number.setCurrent(Tools
					.getTraffic_Limit_Scaled(trafficlimit));
			traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));
			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 0);
			startday.setCurrent(day);
			NumberPicker numberday = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_of_day_picker);
			int numberdays = mSharedPrefs.getInt(
					"PREF_NUMBERDAY_CUSTOM", 0);

			numberday.setCurrent(numberdays);
		}

	}

	/**
	 * Writes the picker values for the current period under the data key names, commits once, then
	 * runs the matching SetupAssistantUtils check. The commit happens before the check, so the
	 * preferences the utils object was given already hold the new values when it runs.
	 */
	private void getPickerData() {
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		SetupAssistantUtils utils = new SetupAssistantUtils(mSharedPrefs,
				mCtx, mPeriod);

		if (mPeriod == 0) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);
			// Joins the number and the chosen unit back into the single long that setPickerData
			// split.
			long trafficlimit = Tools.getTraffic_Limit(
					traffic_number.getCurrent(), traffic_unit.getCurrentUnit());

			editor.putLong("PREF_TRAFFICLIMIT_MONTH", trafficlimit);

			/* Now get start day for Monthly */
			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = startday.getCurrent();
			// Only the monthly period passes the start day to the mediator. Voice and SMS monthly
			// saves do the same, so the mediator keeps whichever monthly start day was saved last.
			mMediator.setStartDay(day);
			editor.putInt("PREF_STARTDAY_MONTH", day);
			editor.commit();

			utils.checkMonthLimit_Traffic();

		}

		else if (mPeriod == 1) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);
			long trafficlimit = Tools.getTraffic_Limit(
					traffic_number.getCurrent(), traffic_unit.getCurrentUnit());

			editor.putLong("PREF_TRAFFICLIMIT_WEEK", trafficlimit);

			/* Get start week day */
			DayPicker startday = (DayPicker) mConfigLayout
					.findViewById(R.id.start_day_of_week_picker);
			int day = startday.getCurrent();
			// Weekly saves keep the start weekday in preferences only. The mediator is not
			// updated.
			editor.putInt("PREF_STARTDAY_WEEK", day);
			editor.commit();

			utils.checkWeekLimit_Traffic();

		}

		else if (mPeriod == 2) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);
			long trafficlimit = Tools.getTraffic_Limit(
					traffic_number.getCurrent(), traffic_unit.getCurrentUnit());

			editor.putLong("PREF_TRAFFICLIMIT_DAY", trafficlimit);
			// The day period has no start setting, so only the limit is written.
			editor.commit();

			utils.checkDayLimit_Traffic();

		}

		else if (mPeriod == 3) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_data);
			UnitPicker traffic_unit = (UnitPicker) mConfigLayout
					.findViewById(R.id.unit_picker_data);
			long trafficlimit = Tools.getTraffic_Limit(
					traffic_number.getCurrent(), traffic_unit.getCurrentUnit());

			editor.putLong("PREF_TRAFFICLIMIT_CUSTOM", trafficlimit);

			/* Now get start day for custom */
			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = startday.getCurrent();
			editor.putInt("PREF_STARTDAY_CUSTOM", day);
			/* Now get number of days for custom */
			NumberPicker numberday = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_of_day_picker);
			int numberdays = numberday.getCurrent();
			editor.putInt("PREF_NUMBERDAY_CUSTOM", numberdays);
			editor.commit();

			utils.checkCustomLimit_Traffic();
		}

	}

	/**
	 * Mirrors setPickerVoice with the SMS key family. It uses the same shared number picker and
	 * the same start-day pickers. It has the same long-to-int narrowing and the same 0 default for
	 * missing keys.
	 */
	private void setPickerSMS() {
		if (mPeriod == 0) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_SMSLIMIT_MONTH", 0);
			traffic_number.setCurrent((int) trafficlimit);

			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH_SMS", 0);
			startday.setCurrent(day);

		}

		else if (mPeriod == 1) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_SMSLIMIT_WEEK", 0);
			traffic_number.setCurrent((int) trafficlimit);

			DayPicker startday = (DayPicker) mConfigLayout
					.findViewById(R.id.start_day_of_week_picker);
			int day = mSharedPrefs.getInt(
					"PREF_STARTDAY_WEEK_SMS", 0);
			startday.setCurrent(day);

		}

		else if (mPeriod == 2) {

			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_SMSLIMIT_DAY", 0);
			traffic_number.setCurrent((int) trafficlimit);

		}

		else if (mPeriod == 3) {
			NumberPicker traffic_number = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_picker_voice_sms);

			long trafficlimit = mSharedPrefs.getLong(
					"PREF_SMSLIMIT_CUSTOM", 0);
			traffic_number.setCurrent((int) trafficlimit);

			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_SMS", 0);
			startday.setCurrent(day);

			NumberPicker numberday = (NumberPicker) mConfigLayout
					.findViewById(R.id.number_of_day_picker);
			int numberdays = mSharedPrefs.getInt(
					"PREF_NUMBERDAY_CUSTOM_SMS", 0);
			numberday.setCurrent(numberdays);
		}

	}

	/**
	 * Dispatches the save by view type. For a type outside 1 to 3, OK saves nothing and only
	 * closes the dialog.
	 */
	private void getPickerValues() {
		if (mViewType == 1) {
			getPickerData();

		} else if (mViewType == 2) {
			getPickerVoice();

		} else if (mViewType == 3) {
			getPickerSMS();

		}
	}

	/**
	 * Saves voice values under the same keys setPickerVoice reads. The picker's int is widened to
	 * long for putLong. Each branch commits and then calls the matching voice check on
	 * SetupAssistantUtils.
	 */
	private void getPickerVoice() {

		SharedPreferences.Editor editor = mSharedPrefs.edit();
		SetupAssistantUtils utils = new SetupAssistantUtils(mSharedPrefs,
				mCtx, mPeriod);

		if (mPeriod == 0) {

			editor.putLong("PREF_VOICELIMIT_MONTH",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			/* Get start day for Monthly */
			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = startday.getCurrent();
			mMediator.setStartDay(day);
			editor.putInt("PREF_STARTDAY_MONTH_VOICE", day);
			editor.commit();
			utils.checkMonthLimit_Voice();

		}

		else if (mPeriod == 1) {

			editor.putLong("PREF_VOICELIMIT_WEEK",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			/* Get start week day */
			DayPicker startday = (DayPicker) mConfigLayout
					.findViewById(R.id.start_day_of_week_picker);
			int day = startday.getCurrent();
			editor.putInt("PREF_STARTDAY_WEEK_VOICE", day);
			editor.commit();
			utils.checkWeekLimit_Voice();

		}

		else if (mPeriod == 2) {

			editor.putLong("PREF_VOICELIMIT_DAY",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			editor.commit();
			utils.checkDayLimit_Voice();
		}

		else if (mPeriod == 3) {

			// Custom writes the limit, the start day and the day count through one editor. A
			// single commit stores all three together.
			editor.putLong("PREF_VOICELIMIT_CUSTOM",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			/* Get start day for custom */
			editor.putInt(
					"PREF_STARTDAY_CUSTOM_VOICE",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.start_day_picker)).getCurrent());
			/* Get number of days for custom */

			editor.putInt(
					"PREF_NUMBERDAY_CUSTOM_VOICE",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_of_day_picker))
							.getCurrent());
			editor.commit();
			utils.checkCustomLimit_Voice();
		}

	}

	/**
	 * Same flow as getPickerVoice, but with the SMS keys and checks. The monthly branch also
	 * pushes the start day to the mediator.
	 */
	private void getPickerSMS() {
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		SetupAssistantUtils utils = new SetupAssistantUtils(mSharedPrefs,
				mCtx, mPeriod);

		if (mPeriod == 0) {

			editor.putLong("PREF_SMSLIMIT_MONTH",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			/* Now get start day for monthly */
			NumberPicker startday = (NumberPicker) mConfigLayout
					.findViewById(R.id.start_day_picker);
			int day = startday.getCurrent();
			mMediator.setStartDay(day);
			editor.putInt("PREF_STARTDAY_MONTH_SMS", day);
			editor.commit();
			utils.checkMonthLimit_SMS();

		}

		else if (mPeriod == 1) {

			editor.putLong("PREF_SMSLIMIT_WEEK",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			/* Get start week day */
			DayPicker startday = (DayPicker) mConfigLayout
					.findViewById(R.id.start_day_of_week_picker);
			int day = startday.getCurrent();
			editor.putInt("PREF_STARTDAY_WEEK_SMS", day);
			editor.commit();
			utils.checkWeekLimit_SMS();

		}

		else if (mPeriod == 2) {

			editor.putLong("PREF_SMSLIMIT_DAY",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			editor.commit();
			utils.checkDayLimit_SMS();
		}

		else if (mPeriod == 3) {

			editor.putLong("PREF_SMSLIMIT_CUSTOM",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_picker_voice_sms)).getCurrent());

			/* Get start day for custom */
			editor.putInt(
					"PREF_STARTDAY_CUSTOM_SMS",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.start_day_picker)).getCurrent());
			/* Get number of days for custom */

			editor.putInt(
					"PREF_NUMBERDAY_CUSTOM_SMS",
					((NumberPicker) mConfigLayout
							.findViewById(R.id.number_of_day_picker))
							.getCurrent());
			editor.commit();
			utils.checkCustomLimit_SMS();
		}

	}

	/**
	 * Chooses which start controls appear for mPeriod. The label is shown first, then hidden for
	 * the day period. INVISIBLE keeps its space in the layout. Month and custom share the startday
	 * group, week uses startday_week, and day shows neither group. For example, period 3 gets the
	 * custom label text, the startday group and the numberday_conf row.
	 */
	private void configureViewsForStartday() {

		TextView tv = (TextView) mConfigLayout.findViewById(R.id.startday_txt);
		
			tv.setVisibility(View.VISIBLE);
		
			// hide the start day label for the day period
			if (mPeriod == 2) {
				tv.setVisibility(View.INVISIBLE);
			}
		
		// depending on period, set other resources visible
		if (mPeriod == 0) {
			tv.setText(R.string.radioopt_traffic_alarm_start);
			LinearLayout ll = (LinearLayout) mConfigLayout
					.findViewById(R.id.startday);
			ll.setVisibility(View.VISIBLE);

		} else if (mPeriod == 3) {
			tv.setText(R.string.radioopt_traffic_alarm_start_custom);
			LinearLayout ll = (LinearLayout) mConfigLayout
					.findViewById(R.id.startday);
			ll.setVisibility(View.VISIBLE);

		} else if (mPeriod == 1) {
			tv.setText(R.string.radioopt_traffic_alarm_week);
			LinearLayout ll = (LinearLayout) mConfigLayout
					.findViewById(R.id.startday_week);
			ll.setVisibility(View.VISIBLE);
		}

		// Only the custom period has a day count, so numberday_conf stays as inflated for every
		// other period.
		if (mPeriod == 3) {
			RelativeLayout rlt = (RelativeLayout) mConfigLayout
					.findViewById(R.id.numberday_conf);
			rlt.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds the title as "<type title>: <period text>". For example, viewType 2 and period 1 give
	 * mTitleConfig.get(2) + ": " + mContentConfigText.get(2).get(1).
	 */
	private void getConfigTitle() {

		TextView tv = (TextView) mConfigLayout.findViewById(R.id.title);
		String title = SetupAssistant.mTitleConfig.get(mViewType) + ": "
				+ SetupAssistant.mContentConfigText.get(mViewType).get(mPeriod);

		tv.setText(title);

	}

	/**
	 * Inflates the config layout and wraps it in an AlertDialog with no builder title or buttons.
	 * The OK and Cancel buttons come from the layout itself.
	 */
	private void getConfigDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(mConfigActivity);
		LayoutInflater inflater = (LayoutInflater) mConfigActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mConfigLayout = inflater.inflate(
				R.layout.dialog_settings_setup_config,
				(ViewGroup) mConfigActivity.findViewById(R.id.layout_root));
		mConfigDialog = adb.create();
		// Zero spacing on all sides lets the custom layout fill the dialog.
		mConfigDialog.setView(mConfigLayout, 0, 0, 0, 0);
		// The dialog is already on screen when the title and pickers are filled, so those later
		// steps change views of a showing dialog.
		mConfigDialog.show();

	}

	/**
	 * Nothing is written to preferences until OK is pressed, so Cancel discards edits just by
	 * closing the dialog.
	 */
	private void configureDialogButtons() {

		// confirm and save the entered values
		Button btnOK = (Button) mConfigLayout.findViewById(R.id.info_ok);
		btnOK.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				// Values are read and saved first, while the layout is still attached. Closing the
				// dialog comes after.
				getPickerValues();
				mConfigDialog.cancel();
			}
		});

		// cancel changes
		Button btnCancel = (Button) mConfigLayout.findViewById(R.id.info_cancel);
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// cancel() closes the dialog the same way OK does, but no picker value is read.
				mConfigDialog.cancel();
			}
		});

	}

}
