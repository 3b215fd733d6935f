/*
 * Runs a modal setup dialog where the user picks a billing period and data, voice and SMS limits,
 * and stores the choices in shared preferences. show() inflates the dialog and loads the stored
 * values into mLimitContainer, a SparseIntArray keyed by the KEY_ constants. It then wires the
 * buttons and fills the spinners, table rows and text fields from that container. Spinner
 * listeners write each selection straight back into the container, and the OK button copies the
 * typed limits into it before a confirmation dialog lists the result. Confirming writes
 * period-specific PREF_ entries, then saves the raw container under the KEY_ names and closes both
 * dialogs. Voice and SMS fields are only shown and read when the configuration reports isTMPlus.
 */
package com.tm.prefs.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.HashMap;
import java.util.Map;

public class SetupWizzard
{
	protected static final String TAG = "RO.SetupWizzard";
	/**
	 * Keys 0 to 7 into mLimitContainer and into the keys and defaults maps; loadConfiguration and
	 * saveConfiguration loop from 0 to keys.size()-1 and use the loop index as the key, so these
	 * values must stay contiguous from 0.
	 */
	public final static int KEY_PERIOD = 0;
	public final static int KEY_STARTDAY = 1;
	public final static int KEY_STARTDAYOFWEEK = 2;
	public final static int KEY_NUMBEROFDAYS = 3;
	public final static int KEY_DATALIMIT = 4;
	public final static int KEY_DATAUNIT = 5;
	public final static int KEY_VOICELIMIT = 6;
	public final static int KEY_SMSLIMIT = 7;

	/**
	 * The PERIOD_ values are compared with period spinner positions and used as indexes into the
	 * period string array, so they must follow the order of that array's entries.
	 */
	private int PERIOD_MONTH = 0;

	private int PERIOD_WEEK = 1;

	private int PERIOD_DAY = 2;

	private int PERIOD_CUSTOM = 3;

	private Activity mActivity;
	private Context mCtx;
	private SharedPreferences mSharedPrefs;
	private TableRow mRowStartDay;
	private TableRow mRowStartDayWeek;
	private TableRow mRowNumberOfDays;
	private AlertDialog mDialog;
	private AlertDialog mConfirmationDialog;
	private View mLayout;
	private EditText mDataLimit;
	private EditText mVoiceLimit;
	private EditText mSMSLimit;
	/**
	 * Working copy of all eight settings, edited by the spinners and the OK button; show()
	 * replaces it with a fresh load each time.
	 */
	public SparseIntArray mLimitContainer;
	/**
	 * Maps each KEY_ constant to the preference name its value is stored under as a long; it is
	 * static and refilled by every constructor with the same entries, so repeated construction
	 * leaves it unchanged.
	 */
	private final static HashMap<Integer, String> keys = new HashMap<Integer, String>();
	/**
	 * Fallbacks for loadConfiguration when a preference is missing, e.g. data limit 500 with unit
	 * index 1, voice 120 and SMS 100; period, start day, weekday and number of days default to 0.
	 */
	private final static Map<Integer, Long> defaults = new HashMap<Integer, Long>();
	TMCoreMediator mediator;
	/**
	 * Read once in the constructor; it decides whether the voice and SMS widgets are made visible
	 * and whether the OK button reads them.
	 */
	boolean isTMPlus;

	/**
	 * Keeps the activity for building dialogs and inflating views, but takes the application
	 * context from the mediator for preferences, resources and adapters.
	 */
	public SetupWizzard(Activity _activity)
	{

		mActivity = _activity;
		mediator = TMCoreMediator.getInstance();
		mCtx = TMCoreMediator.getAppContext();
		mSharedPrefs = mCtx.getSharedPreferences(
				"com.radioopt.trafficmonitor.prefs",
				Context.MODE_PRIVATE);
		isTMPlus = TMCoreMediator.getTMConfiguration().isTMPlus();

		keys.put(KEY_PERIOD, "KEY_PERIOD");
		keys.put(KEY_STARTDAY, "KEY_STARTDAY");
		keys.put(KEY_STARTDAYOFWEEK, "KEY_STARTDAYOFWEEK");
		keys.put(KEY_NUMBEROFDAYS, "KEY_NUMBEROFDAYS");
		keys.put(KEY_DATALIMIT, "KEY_DATALIMIT");
		keys.put(KEY_DATAUNIT, "KEY_DATAUNIT");
		keys.put(KEY_VOICELIMIT, "KEY_VOICELIMIT");
		keys.put(KEY_SMSLIMIT, "KEY_SMSLIMIT");

		defaults.put(KEY_PERIOD, 0L);
		defaults.put(KEY_STARTDAY, 0L);
		defaults.put(KEY_STARTDAYOFWEEK, 0L);
		defaults.put(KEY_NUMBEROFDAYS, 0L);
		defaults.put(KEY_DATALIMIT, 500L);
		defaults.put(KEY_DATAUNIT, 1L);
		defaults.put(KEY_VOICELIMIT, 120L);
		defaults.put(KEY_SMSLIMIT, 100L);
	}

	/**
	 * Builds and shows the main dialog and sets mLayout, which every later view lookup in this
	 * class reads, so it must run first.
	 */
	private void getWizzardDialog()
	{

		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		mLayout = inflater.inflate(
				R.layout.dialog_wizzard,
				(ViewGroup) mActivity.findViewById(R.id.layout_root));

		mDialog = adb.create();
		mDialog.setView(mLayout, 0, 0, 0, 0);
		mDialog.show();

	}

	/**
	 * Order matters: the layout must exist and mLimitContainer must be loaded before getContent
	 * reads both; the OK handler also relies on mDataLimit, which getContent assigns.
	 */
	public void show()
	{
		getWizzardDialog();
		mLimitContainer = loadConfiguration();
		configureButtons();
		getContent();
	}

	private void configureButtons()
	{
		Button btnOK = (Button) mLayout.findViewById(R.id.info_ok);
		btnOK.setVisibility(View.VISIBLE);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// save entered values
				String limit = mDataLimit.getText().toString();
				int datalimit = 0;
				if (limit.length() > 0)
				{
					datalimit = Integer.parseInt(limit);
				}

				mLimitContainer.put(KEY_DATALIMIT, datalimit);
				// Without TMPlus the voice and SMS entries keep whatever loadConfiguration put
				// there, either stored values or the defaults.
				if (isTMPlus)
				{

					limit = mVoiceLimit.getText().toString();
					int voicelimit = 0;
					if (limit.length() > 0)
					{
						voicelimit = Integer.valueOf(limit);
					}
					mLimitContainer.put(KEY_VOICELIMIT, voicelimit);

					limit = mSMSLimit.getText().toString();
					int smslimit = 0;

					if (limit.length() > 0)
					{
						smslimit = Integer.valueOf(limit);
					}

					mLimitContainer.put(KEY_SMSLIMIT, smslimit);
				}
				// Nothing is persisted yet; preferences are only written when the confirmation
				// dialog's OK is pressed.
				showWizzardConfirmationDialog();
			}

		});

		Button btnCancel = (Button) mLayout.findViewById(R.id.info_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Closes without writing anything; the edited container is dropped because the
				// next show() reloads it.
				mDialog.cancel();
			}

		});

	}

	/**
	 * The period listener set in getSpinners changes the mRow fields, which getTableRows assigns
	 * right after.
	 */
	private void getContent()
	{
		getSpinners();
		getTableRows();
		getEditTextFields();
	}

	private void getEditTextFields()
	{
		// TRAFFIC LIMIT
		mDataLimit = (EditText) mLayout.findViewById(R.id.traffic_limit);
		// Widened to long only to be turned into text; the OK handler parses it back as an int.
		long datalimit = mLimitContainer.get(KEY_DATALIMIT);
		mDataLimit.setText(String.valueOf(datalimit));

		// These widgets are shown here only for TMPlus; otherwise mVoiceLimit and mSMSLimit stay
		// unassigned and the OK handler skips them.
		if (isTMPlus)
		{
			// VOICE_LIMIT
			mVoiceLimit = (EditText) mLayout.findViewById(R.id.voice_limit);
			mVoiceLimit.setVisibility(View.VISIBLE);
			long voicelimit = mLimitContainer.get(KEY_VOICELIMIT);
			mVoiceLimit.setText(String.valueOf(voicelimit));
			TextView voiceLabel = (TextView) mLayout
					.findViewById(R.id.limit_voice_txt);
			voiceLabel.setVisibility(View.VISIBLE);
			TextView voiceValue = (TextView) mLayout
					.findViewById(R.id.limit_voice_value);
			voiceValue.setVisibility(View.VISIBLE);
			// SMS LIMIT
			mSMSLimit = (EditText) mLayout.findViewById(R.id.sms_limit);
			mSMSLimit.setVisibility(View.VISIBLE);
			long smslimit = mLimitContainer.get(KEY_SMSLIMIT);
			mSMSLimit.setText(String.valueOf(smslimit));

			TextView smsLabel = (TextView) mLayout
					.findViewById(R.id.limit_sms_txt);
			smsLabel.setVisibility(View.VISIBLE);
			TextView smsValue = (TextView) mLayout
					.findViewById(R.id.limit_sms_value);
			smsValue.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sets the first visibility of the period-dependent rows from the stored period; after that
	 * the period spinner's listener takes over. For period 0 (month) the start-day row is shown
	 * and the other two are hidden.
	 */
	private void getTableRows()
	{
		int period = 0;

		// Falls back to period 0, the month period, if the key is absent; loadConfiguration always
		// stores all eight keys, so the stored value is normally used.
		if (mLimitContainer.indexOfKey(KEY_PERIOD) >= 0)
		{
			period = mLimitContainer.get(KEY_PERIOD);
		}

		// START DATE
		mRowStartDay = (TableRow) mLayout.findViewById(R.id.limit_start_day);
		if (period == this.PERIOD_MONTH || period == this.PERIOD_CUSTOM)
		{
			mRowStartDay.setVisibility(View.VISIBLE);
		}
		else
		{
			mRowStartDay.setVisibility(View.GONE);
		}

		// START DATE WEEK
		mRowStartDayWeek = (TableRow) mLayout
				.findViewById(R.id.limit_start_day_week);
		if (period == this.PERIOD_WEEK)
		{
			mRowStartDayWeek.setVisibility(View.VISIBLE);
		}
		else
		{
			mRowStartDayWeek.setVisibility(View.GONE);
		}

		// NUMBER OF DAYS
		mRowNumberOfDays = (TableRow) mLayout
				.findViewById(R.id.limit_number_of_days);
		if (period == this.PERIOD_WEEK)
		{
			mRowNumberOfDays.setVisibility(View.VISIBLE);
		}
		else
		{
			mRowNumberOfDays.setVisibility(View.GONE);
		}
	}

	/**
	 * Each spinner gets an adapter over a string array resource, a preselection from
	 * mLimitContainer and a listener that writes the new position back into it.
	 */
	private void getSpinners()
	{
		// PERIOD
		Spinner mSpinnerPeriod = (Spinner) mLayout
				.findViewById(R.id.spinner_limit_period);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(
						mCtx,
						R.array.radioopt_limit_periods,
						R.layout.elem_settings_wizzard_simple_spinner_item);

		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);

		mSpinnerPeriod.setAdapter(adapter);

		if (mLimitContainer.indexOfKey(KEY_PERIOD) >= 0)
		{
			int period = mLimitContainer.get(KEY_PERIOD);

			LOG.dd(TAG, "period: " + period);
			// The stored period is used directly as the spinner position, matching how the
			// listener stores it.
			mSpinnerPeriod.setSelection(period);
		}

		mSpinnerPeriod
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id)
					{
						// store
						mLimitContainer.put(KEY_PERIOD, position);

						// Month shows only the start day, week only the weekday, day none of the
						// rows, and custom shows both the start day and the number of days.
						if (position == PERIOD_MONTH)
						{
							mRowStartDay.setVisibility(View.VISIBLE);
							mRowStartDayWeek.setVisibility(View.GONE);
							mRowNumberOfDays.setVisibility(View.GONE);
						}
						else if (position == PERIOD_WEEK)
						{
							mRowStartDay.setVisibility(View.GONE);
							mRowStartDayWeek.setVisibility(View.VISIBLE);
							mRowNumberOfDays.setVisibility(View.GONE);
						}
						else if (position == PERIOD_DAY)
						{
							mRowStartDay.setVisibility(View.GONE);
							mRowStartDayWeek.setVisibility(View.GONE);
							mRowNumberOfDays.setVisibility(View.GONE);
						}
						else if (position == PERIOD_CUSTOM)
						{
							mRowStartDay.setVisibility(View.VISIBLE);
							mRowStartDayWeek.setVisibility(View.GONE);
							mRowNumberOfDays.setVisibility(View.VISIBLE);
						}
					}

					// Leaving the previous value in the container is enough here.
					public void onNothingSelected(AdapterView<?> parent)
					{
						return;
					}
				});

		// START DAYS
		Spinner mSpinnerStartDay = (Spinner) mLayout
				.findViewById(R.id.spinner_limit_startday);
		adapter = ArrayAdapter
				.createFromResource(
						mCtx,
						R.array.limit_startday,
						R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);

		mSpinnerStartDay.setAdapter(adapter);

		if (mLimitContainer.indexOfKey(KEY_STARTDAY) >= 0)
		{
			// The stored start day is 1-based while spinner positions are 0-based: a stored 15
			// selects position 14, and the listener stores position + 1.
			int startday = mLimitContainer.get(KEY_STARTDAY) - 1;

			LOG.dd(TAG, "startday: " + startday);
			mSpinnerStartDay.setSelection(startday);
		}

		mSpinnerStartDay
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id)
					{
						// store
						mLimitContainer.put(KEY_STARTDAY, position + 1);
					}

					public void onNothingSelected(AdapterView<?> parent)
					{
						return;
					}
				});

		
		// UNIT
		Spinner mSpinnerDataUnit = (Spinner) mLayout
				.findViewById(R.id.spinner_limit_unit);
		adapter = ArrayAdapter
				.createFromResource(
						mCtx,
						R.array.limit_traffic_units,
						R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);

		mSpinnerDataUnit.setAdapter(adapter);

		if (mLimitContainer.indexOfKey(KEY_DATAUNIT) >= 0)
		{
			LOG.dd(TAG, "unit: " + mLimitContainer.get(KEY_DATAUNIT));
			// The stored unit is preselected only if LocalPreferences.getShowWizzard() is false
			// and a positive data limit is stored; otherwise position 2 is preselected. With the
			// defaults (limit 500, unit 1) the stored unit 1 is used only once the wizard flag is
			// false.
			if(LocalPreferences.getShowWizzard() == false && mLimitContainer.get(KEY_DATALIMIT) > 0)
				mSpinnerDataUnit.setSelection(mLimitContainer.get(KEY_DATAUNIT));
			else
				mSpinnerDataUnit.setSelection(2);
		}
		
		mSpinnerDataUnit
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id)
					{
						// store
						mLimitContainer.put(KEY_DATAUNIT, position);

					}

					public void onNothingSelected(AdapterView<?> parent)
					{
						return;
					}
				}); 
		// START DAYS OF WEEK
		Spinner mSpinnerStartDayWeek = (Spinner) mLayout
				.findViewById(R.id.spinner_limit_startday_week);
		adapter = ArrayAdapter
				.createFromResource(
						mCtx,
						R.array.radioopt_limit_startday_week,
						R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);

		mSpinnerStartDayWeek.setAdapter(adapter);

		if (mLimitContainer.indexOfKey(KEY_STARTDAYOFWEEK) >= 0)
		{
			// The weekday is stored 0-based, unlike the start day and number of days, so it is
			// used as the position unchanged.
			int startday = mLimitContainer.get(KEY_STARTDAYOFWEEK);

			LOG.dd(TAG, "startdayweek: " + startday);
			mSpinnerStartDayWeek.setSelection(startday);
		}

		mSpinnerStartDayWeek
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id)
					{
						// store
						mLimitContainer.put(KEY_STARTDAYOFWEEK, position);
					}

					public void onNothingSelected(AdapterView<?> parent)
					{
						return;
					}
				});

		// NUMBER OF DAYS
		Spinner mSpinnerNumberOfDays = (Spinner) mLayout
				.findViewById(R.id.spinner_limit_number_of_days);
		// Reuses the start-day array; the count is stored 1-based, so a stored 7 selects position
		// 6.
		adapter = ArrayAdapter
				.createFromResource(
						mCtx,
						R.array.limit_startday,
						R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);

		mSpinnerNumberOfDays.setAdapter(adapter);

		if (mLimitContainer.indexOfKey(KEY_NUMBEROFDAYS) >= 0)
		{
			int numberofdays = mLimitContainer.get(KEY_NUMBEROFDAYS) - 1;

			LOG.dd(TAG, "numberofdays: " + numberofdays);
			mSpinnerNumberOfDays.setSelection(numberofdays);
		}

		mSpinnerNumberOfDays
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id)
					{
						// store
						mLimitContainer.put(KEY_NUMBEROFDAYS, position + 1);
					}

					public void onNothingSelected(AdapterView<?> parent)
					{
						return;
					}
				});

	}

	/**
	 * Reuses another dialog layout and replaces its title and info text with the limit summary
	 * built from mLimitContainer.
	 */
	private void showWizzardConfirmationDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);

		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		View confirmationLayout = inflater.inflate(
				R.layout.dialog_settings_clear_data,
				(ViewGroup) mActivity.findViewById(R.id.layout_root));

		// Title
		TextView titleView = (TextView) confirmationLayout
				.findViewById(R.id.title);
		titleView.setText(R.string.radioopt_limit_confirmation);

		TextView infoView = (TextView) confirmationLayout
				.findViewById(R.id.info_txt);
		String text = getLimitInfoText();
		infoView.setText(text);

		// Buttons
		Button btnOK = (Button) confirmationLayout.findViewById(R.id.info_ok);
		btnOK.setVisibility(View.VISIBLE);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Writes the period-specific entries first, then the raw container, so the next
				// show() reloads exactly what was confirmed; both dialogs are closed afterwards.
				updateSharedPreferences();
				saveConfiguration(mLimitContainer);
				mConfirmationDialog.cancel();
				mDialog.cancel();
			}

		});

		Button btnCancel = (Button) confirmationLayout
				.findViewById(R.id.info_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Closes only the confirmation; the wizard stays open with its edits, so the user
				// can change values and press OK again.
				mConfirmationDialog.cancel();
			}

		});

		mConfirmationDialog = adb.create();
		mConfirmationDialog.setView(confirmationLayout, 0, 0, 0, 0);
		mConfirmationDialog.show();
	}

	/**
	 * Builds the confirmation text: a no-limits message plus a hint when every limit is 0 or less,
	 * otherwise the period details followed by each positive limit.
	 */
	private String getLimitInfoText()
	{

		int datalimit = mLimitContainer.get(KEY_DATALIMIT);
		int voicelimit = mLimitContainer.get(KEY_VOICELIMIT);
		int smslimit = mLimitContainer.get(KEY_SMSLIMIT);

		if (datalimit <= 0 && voicelimit <= 0 && smslimit <= 0)
		{
			String s = mCtx.getString(R.string.radioopt_limits_no_limits)
					+ "\n\n" +
					mCtx.getString(R.string.radioopt_limits_hint);

			return s;
		}

		Resources res = mCtx.getResources();

		StringBuilder sb = new StringBuilder();

		String header = mCtx.getString(R.string.radioopt_limits_defined);

		sb.append(header + "\n\n");

		// BILLING CYCLE
		String[] periods = res.getStringArray(R.array.radioopt_limit_periods);
		// The period index selects both the display name and which detail lines follow.
		int index = mLimitContainer.get(KEY_PERIOD);
		String period = periods[index];

		sb.append(mCtx.getString(R.string.radioopt_limit_billing_cycle)
				+ "\t" + period + "\n");

		// Month and custom show the numeric 1-based start day; week looks up the weekday name from
		// its 0-based index.
		if (index == PERIOD_MONTH || index == PERIOD_CUSTOM)
		{

			String startday = String.valueOf(mLimitContainer.get(KEY_STARTDAY));

			sb.append(mCtx.getString(R.string.radioopt_limit_start_day)
					+ "\t" + startday + "\n");
		}

		if (index == PERIOD_WEEK)
		{
			String[] daysofweek = res
					.getStringArray(R.array.radioopt_limit_startday_week);
			int indexStartDayOfWeek = mLimitContainer.get(KEY_STARTDAYOFWEEK);
			String startday = daysofweek[indexStartDayOfWeek];

			sb.append(mCtx.getString(R.string.radioopt_limit_start_day)
					+ "\t" + startday + "\n");
		}

		if (index == PERIOD_CUSTOM)
		{
			String numberofday = String.valueOf(mLimitContainer.get(KEY_NUMBEROFDAYS));

			sb.append(mCtx.getString(R.string.radioopt_limit_number_of_days)
					+ "\t" + numberofday + "\n");
		}

		sb.append("\n");

		// Only positive limits are listed. For example, a data limit of 2 with unit index 1 gives
		// "2 " followed by the second entry of the unit array.
		if (datalimit > 0)
		{

			// UNIT

			String[] dataunit = res.getStringArray(R.array.limit_traffic_units);
			int indexUnit = mLimitContainer.get(KEY_DATAUNIT);
			String limit = String.valueOf(datalimit) + " "
					+ dataunit[indexUnit];

			sb.append(mCtx.getString(R.string.radioopt_limit_data) + "\t" + limit + "\n");

		}

		if (voicelimit > 0)
		{
			// Voice limits are printed as minutes and SMS limits as message counts, with the
			// suffix fixed in code.
			String limit = String.valueOf(voicelimit) + " " + "min";
			sb.append(mCtx.getString(R.string.radioopt_limit_voice)
					+ "\t" + limit + "\n");
		}

		if (smslimit > 0)
		{
			String limit = String.valueOf(smslimit) + " " + "SMS";
			sb.append(mCtx.getString(R.string.radioopt_limit_sms)
					+ "\t" + limit + "\n");
		}
		String s = sb.toString();
		return s;
	}

	/**
	 * Translates the container into the preference keys for the chosen period only. Each positive
	 * limit sets its enabled flag to true, along with its value and start settings; limits of 0 or
	 * less write nothing, so existing entries for them stay as they were.
	 */
	private void updateSharedPreferences()
	{

		SharedPreferences.Editor editor = mSharedPrefs.edit();

		int period = mLimitContainer.get(KEY_PERIOD);
		int datalimit = mLimitContainer.get(KEY_DATALIMIT);
		int dataunit = mLimitContainer.get(KEY_DATAUNIT);
		int voicelimit = mLimitContainer.get(KEY_VOICELIMIT);
		int smslimit = mLimitContainer.get(KEY_SMSLIMIT);
		int startday = mLimitContainer.get(KEY_STARTDAY);
		int startdayofweek = mLimitContainer.get(KEY_STARTDAYOFWEEK);
		int numberofdays = mLimitContainer.get(KEY_NUMBEROFDAYS);

		if (period == PERIOD_MONTH)
		{
			if (datalimit > 0)
			{
				editor.putBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED",
						true);
				editor.putInt("PREF_STARTDAY_MONTH", startday);
				// The data limit and unit index are converted by Tools.getTraffic_Limit, with the
				// unit taken by position from the enum's values.
				Tools.Unit[] unit = getUnit();
				long trafficlimit = Tools.getTraffic_Limit(datalimit,
						unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_MONTH",
						trafficlimit);
				
			}
			if (voicelimit > 0)
			{
				editor.putBoolean("PREF_VOICELIMIT_MONTH_ENABLED",
						true);
				editor.putInt("PREF_STARTDAY_MONTH_VOICE", startday);
				editor.putLong("PREF_VOICELIMIT_MONTH", voicelimit);
			}

			if (smslimit > 0)
			{
				editor.putBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);
				editor.putInt("PREF_STARTDAY_MONTH_SMS", startday);
				editor.putLong("PREF_SMSLIMIT_MONTH", smslimit);
			}

		}
		else if (period == PERIOD_WEEK)
		{
			// The week period stores the 0-based weekday as its start, not the day of the month.
			if (datalimit > 0)
			{
				editor.putBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED",
						true);
				editor.putInt("PREF_STARTDAY_WEEK", startdayofweek);
				Tools.Unit[] unit = getUnit();
				long trafficlimit = Tools.getTraffic_Limit(datalimit,
						unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_WEEK", trafficlimit);
			}
			if (voicelimit > 0)
			{
				editor.putBoolean("PREF_VOICELIMIT_WEEK_ENABLED",
						true);
				editor.putInt("PREF_STARTDAY_WEEK_VOICE",
						startdayofweek);
				editor.putLong("PREF_VOICELIMIT_WEEK", voicelimit);
			}

			if (smslimit > 0)
			{
				editor.putBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);
				editor.putInt("PREF_STARTDAY_WEEK_SMS", startdayofweek);
				editor.putLong("PREF_SMSLIMIT_WEEK", smslimit);
			}

		}
		else if (period == PERIOD_DAY)
		{
			// The day period has no start or length settings, only flags and limits.
			if (datalimit > 0)
			{
				editor.putBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);
				Tools.Unit[] unit = getUnit();
				long trafficlimit = Tools.getTraffic_Limit(datalimit,
						unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_DAY", trafficlimit);
			}
			if (voicelimit > 0)
			{
				editor.putBoolean("PREF_VOICELIMIT_DAY_ENABLED",
						true);
				editor.putLong("PREF_VOICELIMIT_DAY", voicelimit);
			}

			if (smslimit > 0)
			{
				editor.putBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);
				editor.putLong("PREF_SMSLIMIT_DAY", smslimit);
			}

		}
		else if (period == PERIOD_CUSTOM)
		{
			// The custom period stores both the 1-based start day and the number of days next to
			// each limit.
			if (datalimit > 0)
			{
				editor.putBoolean(
						"PREF_TRAFFICLIMIT_CUSTOM_ENABLED", true);
				editor.putInt("PREF_STARTDAY_CUSTOM", startday);
				editor.putInt("PREF_NUMBERDAY_CUSTOM",
						numberofdays);
				Tools.Unit[] unit = getUnit();
				long trafficlimit = Tools.getTraffic_Limit(datalimit,
						unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_CUSTOM",
						trafficlimit);
			}
			if (voicelimit > 0)
			{
				editor.putBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED",
						true);
				editor.putInt("PREF_STARTDAY_CUSTOM_VOICE", startday);
				editor.putInt("PREF_NUMBERDAY_CUSTOM_VOICE",
						numberofdays);
				editor.putLong("PREF_VOICELIMIT_CUSTOM", voicelimit);
			}
			if (smslimit > 0)
			{
				editor.putBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED",
						true);
				editor.putInt("PREF_STARTDAY_CUSTOM_SMS", startday);
				editor.putInt("PREF_NUMBERDAY_CUSTOM_SMS",
						numberofdays);
				editor.putLong("PREF_SMSLIMIT_CUSTOM", smslimit);
			}
		}

		// commit writes synchronously, so the values are stored before saveConfiguration runs its
		// own edit.
		editor.commit();
	}

	/**
	 * Index-to-unit table shared by the three conversions in updateSharedPreferences.
	 */
	public Tools.Unit[] getUnit()
	{
		return Tools.Unit.values();
	}

	/**
	 * Reads each setting as a long, with the matching default when absent, and narrows it to int.
	 * The loop index serves both as the KEY_ constant and as the lookup key into keys and
	 * defaults.
	 */
	private SparseIntArray loadConfiguration()
	{
		SparseIntArray limitContainer = new SparseIntArray();

		for (int i = 0; i < keys.size(); i++)
		{
			int value = (int) mSharedPrefs.getLong(keys.get(i), defaults.get(i));
			limitContainer.put(i, value);
		}

		return limitContainer;
	}

	/**
	 * Stores every container entry as a long under its KEY_ name, matching the getLong reads in
	 * loadConfiguration; an entry missing from the container is written as 0, the SparseIntArray
	 * default.
	 */
	private void saveConfiguration(SparseIntArray value)
	{
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		for (int i = 0; i < keys.size(); i++)
		{
			editor.putLong(keys.get(i), value.get(i));
		}
		editor.commit();
	}
}
