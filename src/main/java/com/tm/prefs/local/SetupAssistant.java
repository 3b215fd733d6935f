/*
 * Runs a step-by-step setup dialog for usage-limit plans over one preferences file. A public show
 * method builds the dialog, and showInfoDialog then fills in the title, content rows and
 * navigation buttons for the current step. The steps are a start page, then data, voice and SMS
 * pages, and the buttons move between them by adding or subtracting one from the shared step
 * index. Each plan page has a month, week, day and custom row, each with a checkbox that writes an
 * enabled flag and an icon that opens a per-period config dialog. The class listens to the
 * preferences file and repaints the row texts and colours whenever one of its tracked keys
 * changes.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own preference listener, so registering in the constructor is enough to have
 * onSharedPreferenceChanged repaint rows for as long as the registration lasts.
 */
public class SetupAssistant implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected final static String TAG = "RO." + "SetupAssistent";

	/**
	 * Step ids that key the title and button maps and are passed to SetupAssistantUtils. They must
	 * stay consecutive from 0, because the OK, Next and Previous handlers step by adding or
	 * subtracting 1. For example, OK on START_DIALOG (0) goes to SET_DATA_PLAN_DIALOG (1).
	 */
	public final static int START_DIALOG = 0;
	public final static int SET_DATA_PLAN_DIALOG = 1;
	public final static int SET_VOICE_PLAN_DIALOG = 2;
	public final static int SET_SMS_PLAN_DIALOG = 3;
	
	/**
	 * Period ids that key the inner maps of mContentConfigText and are passed with a step id to
	 * SetupAssistantUtils and SetupAssistantConfigDialog to pick one limit.
	 */
	public final static int PERIOD_MONTH  = 0;
	public final static int PERIOD_WEEK   = 1;
	public final static int PERIOD_DAY = 2;
	public final static int PERIOD_CUSTOM = 3;		

	/**
	 * Static, so every instance shares one current step. The checkbox and settings-icon listeners
	 * read it when they fire, not when they are created, so a row always acts on the page that is
	 * showing at that moment.
	 */
	protected static int mCurrentDialog = START_DIALOG;	
		
	Activity mActivity;
	Context mCtx;
	private AlertDialog mDialog;
	private View mLayout;

	/**
	 * Step id to title text. Because the map is static, it is filled only by the first instance in
	 * the process, using that instance's context strings.
	 */
	static HashMap<Integer, String> mTitleConfig;
	/**
	 * Step id to a map from period id to row label. Only the three plan steps have entries, and
	 * the start step has none.
	 */
	protected static HashMap<Integer, HashMap<Integer, String>> mContentConfigText;
	/**
	 * Per step, five button labels in the slots OK, Cancel, Previous, Finish and Next. A null
	 * label leaves that button hidden, as set up by refreshLayouts.
	 */
	protected HashMap<Integer, String[]> mButtonConfig;
	/**
	 * Set by the ...Only entry points. When true, configureNavigationButtons swaps the step's
	 * button row for a single OK in the Finish slot, which closes the dialog. Nothing on this
	 * instance resets it to false.
	 */
	boolean isShowSectionOnly = false; 
	private SharedPreferences mSharedPrefs;
	
	/**
	 * Preference keys whose change triggers a repaint: the enabled flags, limits, start days,
	 * custom day counts and timestamps for each service and period. Any other key is ignored by
	 * onSharedPreferenceChanged.
	 */
	protected List <String> mPreferenceSelector;
	
	/**
	 * Takes the activity for the dialogs and the app context from TMCoreMediator for strings and
	 * preferences. It opens the preferences, registers for changes, and fills the lookup tables
	 * that are still null.
	 */
	public SetupAssistant(Activity activity){
		mActivity = activity;
		mCtx = TMCoreMediator.getAppContext();
		// Every read and write in this class, including those by the helper and config dialog it
		// creates, goes through this one private preferences file.
		mSharedPrefs = mCtx.getSharedPreferences("com.radioopt.trafficmonitor.prefs", Activity.MODE_PRIVATE);
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
		
		// ButtonConfigurations
		if (mButtonConfig == null){
			mButtonConfig = new HashMap<Integer, String[]>(); 
			// Start page: OK in slot 0 moves to the data page and Cancel in slot 1 closes the
			// dialog.
			mButtonConfig.put(START_DIALOG,new String[] {mCtx.getString(R.string.radioopt_general_ok), mCtx.getString(R.string.radioopt_general_cancel), null, null, null});
			// Plan pages are chained. Data offers Finish and Next, voice adds Previous, and SMS is
			// last, so it has no Next.
			mButtonConfig.put(SET_DATA_PLAN_DIALOG, new String[] {null, null, null, "Finish", "Next"});
			mButtonConfig.put(SET_VOICE_PLAN_DIALOG, new String[] {null, null, "Previous", "Finish","Next"});
			mButtonConfig.put(SET_SMS_PLAN_DIALOG, new String[] {null, null, "Previous", "Finish",null});
		}

		if (mTitleConfig == null) {
			mTitleConfig = new HashMap<Integer, String>();
			mTitleConfig.put(START_DIALOG, "Setup Assistant");
			mTitleConfig.put(SET_DATA_PLAN_DIALOG, mCtx.getString(R.string.radioopt_config_data_counter_title));
			mTitleConfig.put(SET_VOICE_PLAN_DIALOG, mCtx.getString(R.string.radioopt_config_voice_counter_title));
			mTitleConfig.put(SET_SMS_PLAN_DIALOG, mCtx.getString(R.string.radioopt_config_sms_counter_title));
		}

		if (mContentConfigText == null){
			mContentConfigText = new HashMap<Integer, HashMap<Integer, String>>();
			HashMap<Integer, String>dataText = new HashMap<Integer,String>();
			dataText.put(PERIOD_MONTH, mCtx.getString(R.string.radioopt_config_trafficlimit_month_t));
			dataText.put(PERIOD_WEEK, mCtx.getString(R.string.radioopt_config_trafficlimit_week_t));
			dataText.put(PERIOD_DAY, mCtx.getString(R.string.radioopt_config_trafficlimit_day_t));
			dataText.put(PERIOD_CUSTOM, mCtx.getString(R.string.radioopt_config_trafficlimit_custom_t));
			mContentConfigText.put(SetupAssistant.SET_DATA_PLAN_DIALOG, dataText);
			
			HashMap<Integer, String>voiceText = new HashMap<Integer,String>();
			voiceText.put(PERIOD_MONTH, mCtx.getString(R.string.radioopt_config_voicelimit_month_t));
			voiceText.put(PERIOD_WEEK, mCtx.getString(R.string.radioopt_config_voicelimit_week_t));
			voiceText.put(PERIOD_DAY, mCtx.getString(R.string.radioopt_config_voicelimit_day_t));			
			// The custom-period label reuses the data-plan custom string for the voice and SMS
			// pages.
			voiceText.put(PERIOD_CUSTOM, mCtx.getString(R.string.radioopt_config_trafficlimit_custom_t));			
			mContentConfigText.put(SetupAssistant.SET_VOICE_PLAN_DIALOG, voiceText);				

			HashMap<Integer, String>smsText = new HashMap<Integer,String>();
			smsText.put(PERIOD_MONTH, mCtx.getString(R.string.radioopt_config_smslimit_month_t));
			smsText.put(PERIOD_WEEK, mCtx.getString(R.string.radioopt_config_smslimit_week_t));
			smsText.put(PERIOD_DAY, mCtx.getString(R.string.radioopt_config_smslimit_day_t));			
			smsText.put(PERIOD_CUSTOM, mCtx.getString(R.string.radioopt_config_trafficlimit_custom_t));			
			mContentConfigText.put(SetupAssistant.SET_SMS_PLAN_DIALOG, smsText);				
		}
		
		if (this.mPreferenceSelector == null){
		    this.mPreferenceSelector = new ArrayList<String>();
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_MONTH_ENABLED");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_WEEK_ENABLED");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_DAY_ENABLED");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_CUSTOM_ENABLED");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_MONTH_ENABLED");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_WEEK_ENABLED");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_DAY_ENABLED");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_CUSTOM_ENABLED");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_MONTH_ENABLED");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_WEEK_ENABLED");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_DAY_ENABLED");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_CUSTOM_ENABLED");

		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_MONTH");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_WEEK");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_DAY");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_CUSTOM");

		    this.mPreferenceSelector.add("PREF_STARTDAY_MONTH");
		    this.mPreferenceSelector.add("PREF_STARTDAY_WEEK");
		    this.mPreferenceSelector.add("PREF_STARTDAY_CUSTOM");
		    this.mPreferenceSelector.add("PREF_NUMBERDAY_CUSTOM");

		    this.mPreferenceSelector.add("PREF_VOICELIMIT_MONTH");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_WEEK");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_DAY");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_CUSTOM");

		    this.mPreferenceSelector.add("PREF_STARTDAY_MONTH_VOICE");
		    this.mPreferenceSelector.add("PREF_STARTDAY_WEEK_VOICE");
		    this.mPreferenceSelector.add("PREF_STARTDAY_CUSTOM_VOICE");
		    this.mPreferenceSelector.add("PREF_NUMBERDAY_CUSTOM_VOICE");

		    this.mPreferenceSelector.add("PREF_SMSLIMIT_MONTH");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_WEEK");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_DAY");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_CUSTOM");

		    this.mPreferenceSelector.add("PREF_STARTDAY_MONTH_SMS");
		    this.mPreferenceSelector.add("PREF_STARTDAY_WEEK_SMS");
		    this.mPreferenceSelector.add("PREF_STARTDAY_CUSTOM_SMS");
		    this.mPreferenceSelector.add("PREF_NUMBERDAY_CUSTOM_SMS");
		    	    
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_DAY_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP");

		    this.mPreferenceSelector.add("PREF_VOICELIMIT_MONTH_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_WEEK_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_DAY_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_VOICELIMIT_CUSTOM_TIMESTAMP");
		    
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_MONTH_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_WEEK_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_DAY_TIMESTAMP");
		    this.mPreferenceSelector.add("PREF_SMSLIMIT_CUSTOM_TIMESTAMP");
		}
	}
	
	
	/**
	 * Inflates the shared layout into mLayout and shows it in a new AlertDialog with no padding
	 * around the view. Every show method calls this first, because the configure methods look up
	 * their views in mLayout.
	 */
	private void getDialog(){
	 	AlertDialog.Builder aBuilder = new AlertDialog.Builder(mActivity);
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = layoutInflater.inflate(R.layout.dialog_settings_setup, 
			(ViewGroup)mActivity.findViewById(R.id.layout_root));		
		mDialog = aBuilder.create(); 			
		mDialog.setView(mLayout, 0, 0, 0, 0);
		// The dialog is shown while still empty. showInfoDialog fills mLayout afterwards, and the
		// visible dialog picks up those changes because it uses the same view.
		mDialog.show();
	}
	
	/**
	 * Opens the full wizard at the start page. The other show methods open it directly at one plan
	 * page.
	 */
	public void show(){
		getDialog();
		showInfoDialog(START_DIALOG);
	}

	public void showData(){
		getDialog();
		showInfoDialog(SET_DATA_PLAN_DIALOG);
	}

	/**
	 * Opens the data page as a single section: the flag must be set before showInfoDialog, because
	 * configureNavigationButtons reads it to replace the button row.
	 */
	public void showDataOnly(){
		getDialog();
		isShowSectionOnly = true; 
		showInfoDialog(SET_DATA_PLAN_DIALOG);
	}
	
	public void showVoice(){
		getDialog();
		showInfoDialog(SET_VOICE_PLAN_DIALOG);
	}

	public void showVoiceOnly(){
		getDialog();
		isShowSectionOnly = true; 
		showInfoDialog(SET_VOICE_PLAN_DIALOG);
	}
	
	public void showSMS(){
		getDialog();
		showInfoDialog(SET_SMS_PLAN_DIALOG);
	}

	public void showSMSOnly(){
		getDialog();
		isShowSectionOnly = true; 
		showInfoDialog(SET_SMS_PLAN_DIALOG);
 	}
	
	/**
	 * Makes the given step current and redraws the whole page. The order matters: refreshLayouts
	 * must clear the old content and hide all buttons before the configure methods add the new
	 * content and show only this step's buttons.
	 */
	private void showInfoDialog(int startDialog){

		mCurrentDialog = startDialog;
		refreshLayouts();
		configureTitle();
		configureContent();
		configureNavigationButtons();
	}
	
	/**
	 * Empties the content area and hides every child of both button rows. Without this, buttons
	 * left over from the previous step would stay visible, since configureNavigationButtons only
	 * ever turns buttons on.
	 */
	private void refreshLayouts(){
		RelativeLayout infoLayout = (RelativeLayout) mLayout.findViewById(R.id.info_rlt);
		infoLayout.removeAllViews();
		TableRow row = (TableRow) mLayout.findViewById(R.id.setup_two_button);
		for (int i=0;i<row.getChildCount();i++){
			View view = row.getChildAt(i);
			view.setVisibility(View.INVISIBLE);
		}
		row = (TableRow) mLayout.findViewById(R.id.setup_three_button);
		for (int i=0;i<row.getChildCount();i++){
			View view = row.getChildAt(i);
			view.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * Fills the content area for the current step. Plan pages get a freshly inflated set of period
	 * rows, and the start page or any unknown step gets a fixed text view.
	 */
	private void configureContent(){
		RelativeLayout infoLayout = (RelativeLayout) mLayout.findViewById(R.id.info_rlt);
		TextView textView = new TextView(mCtx);
		textView.setText("Please use the wizard to configure your traffic plans!\n\nLater It can be found in the settings section.");
		
		switch (mCurrentDialog){
			case START_DIALOG:
				infoLayout.addView(textView);
				break;
			case SET_DATA_PLAN_DIALOG:
				generateDialogContent(infoLayout,SET_DATA_PLAN_DIALOG);				
				break;
			case SET_VOICE_PLAN_DIALOG:
				generateDialogContent(infoLayout,SET_VOICE_PLAN_DIALOG);
				break;
			case SET_SMS_PLAN_DIALOG:
				generateDialogContent(infoLayout,SET_SMS_PLAN_DIALOG);
				break;
			default:
				infoLayout.addView(textView);
		}	
	}
	
	/**
	 * Adds a newly built period view to the content area. This relies on refreshLayouts having
	 * emptied the area first, or rows would stack up.
	 */
	private void generateDialogContent(RelativeLayout infoLayout, int mode){
		View view = setDialogContent(infoLayout, mode);
		infoLayout.addView(view);		
	}

	/**
	 * Repaints the label, summary and colour of the four period rows already in the content area,
	 * without re-inflating them or touching the checkboxes. It is used by the preference listener,
	 * so a change such as unticking a box recolours its row at once.
	 */
	private void updateDialogContent(RelativeLayout infoLayout, int mode){
		// Built fresh on each call, so colours and summaries reflect the current preference
		// values.
		SetupAssistantUtils generateInfo = new  SetupAssistantUtils(this.mSharedPrefs, this.mCtx, mCurrentDialog);		
		// Month
		int period = SetupAssistant.PERIOD_MONTH;
		int color;
		TextView textView; 
		String name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_month_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_month_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);
		
		// Week
		period = SetupAssistant.PERIOD_WEEK;
		name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_week_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_week_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);
		
		// DAY
		period = SetupAssistant.PERIOD_DAY;
		name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_day_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_day_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);
				
		// CUSTOM
		period = SetupAssistant.PERIOD_CUSTOM;
		name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_custom_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) infoLayout.findViewById(R.id.setup_setting_custom_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);
		
	}
	
	/**
	 * Builds the period block for one plan mode. For each of month, week, day and custom, it sets
	 * the label and summary (both in the colour from SetupAssistantUtils), sets the checkbox from
	 * the stored enabled state, and wires the checkbox and settings icon.
	 */
	private View setDialogContent(RelativeLayout infoLayout, int mode){
		LayoutInflater li = LayoutInflater.from(mCtx);
		// Inflated with the content area as parent only for layout parameters and not attached
		// here. generateDialogContent adds it.
		View view = li.inflate(R.layout.elem_settings_setup_periods, infoLayout, false);
		
		SetupAssistantUtils generateInfo = new  SetupAssistantUtils(this.mSharedPrefs, this.mCtx, mCurrentDialog);		
		// Month
		int period = SetupAssistant.PERIOD_MONTH;
		int color;
		TextView textView; 
		
		String name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) view.findViewById(R.id.setup_setting_month_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) view.findViewById(R.id.setup_setting_month_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);
		
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setup_setting_check_month);
		// The saved state is set before the listener is attached, so filling the row does not fire
		// onCheckedChanged and write the same value back to preferences.
		checkBox.setChecked(generateInfo.getCheckedState(mode, period));
		checkBox.setOnCheckedChangeListener(this.getListenerForMonth());
		
		ImageView imageView = (ImageView) view.findViewById(R.id.setup_setting_settings_month);
		imageView.setOnClickListener(this.getListenerForSettingsMonth());
		
		// Week
		period = SetupAssistant.PERIOD_WEEK;
		name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) view.findViewById(R.id.setup_setting_week_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) view.findViewById(R.id.setup_setting_week_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);
		
		checkBox = (CheckBox) view.findViewById(R.id.setup_setting_check_week);
		checkBox.setChecked(generateInfo.getCheckedState(mode, period));
		checkBox.setOnCheckedChangeListener(this.getListenerForWeek());
		
		imageView = (ImageView) view.findViewById(R.id.setup_setting_settings_week);
		imageView.setOnClickListener(this.getListenerForSettingsWeek());
		
		// DAY
		period = SetupAssistant.PERIOD_DAY;
		name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) view.findViewById(R.id.setup_setting_day_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) view.findViewById(R.id.setup_setting_day_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);

		checkBox = (CheckBox) view.findViewById(R.id.setup_setting_check_day);
		checkBox.setChecked(generateInfo.getCheckedState(mode, period));
		checkBox.setOnCheckedChangeListener(this.getListenerForDay());
		
		imageView = (ImageView) view.findViewById(R.id.setup_setting_settings_day);
		imageView.setOnClickListener(this.getListenerForSettingsDay());		

		
		// CUSTOM
		period = SetupAssistant.PERIOD_CUSTOM;
		name = mContentConfigText.get(mode).get(period);
		color = generateInfo.getTextColor(mode, period);
		textView = (TextView) view.findViewById(R.id.setup_setting_custom_txt);
		textView.setText(name);
		textView.setTextColor(color);
		
		textView = (TextView) view.findViewById(R.id.setup_setting_custom_summary);
		textView.setText(generateInfo.getSummary(mode, period));
		textView.setTextColor(color);
		
		checkBox = (CheckBox) view.findViewById(R.id.setup_setting_check_custom);
		checkBox.setChecked(generateInfo.getCheckedState(mode, period));
		checkBox.setOnCheckedChangeListener(this.getListenerForCustomPeriod());
		
		imageView = (ImageView) view.findViewById(R.id.setup_setting_settings_custom);
		imageView.setOnClickListener(this.getListenerForSettingsCustomPeriod());
				
		return view;				
	}	
	
	/**
	 * Writes one boolean and commits it synchronously. The commit notifies registered listeners,
	 * including this class, which then repaints the rows.
	 */
	private void updateKey(String key, boolean val){
		SharedPreferences.Editor prefsPrivateEditor = this.mSharedPrefs.edit();
		prefsPrivateEditor.putBoolean(key, val);
		prefsPrivateEditor.commit();		
	}	

	/**
	 * Builds the month checkbox listener. It maps the current step to that service's month enabled
	 * key, and does nothing on any other step. The week, day and custom listeners below follow the
	 * same pattern with their own keys.
	 */
	private CompoundButton.OnCheckedChangeListener getListenerForMonth(){
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					updateKey("PREF_TRAFFICLIMIT_MONTH_ENABLED",isChecked);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					updateKey("PREF_VOICELIMIT_MONTH_ENABLED",isChecked);					
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					updateKey("PREF_SMSLIMIT_MONTH_ENABLED",isChecked);					
				} 
			}
		};
		return listener;
	}

	private CompoundButton.OnCheckedChangeListener getListenerForWeek(){
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					updateKey("PREF_TRAFFICLIMIT_WEEK_ENABLED",isChecked);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					updateKey("PREF_VOICELIMIT_WEEK_ENABLED",isChecked);									
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					updateKey("PREF_SMSLIMIT_WEEK_ENABLED",isChecked);					
				} 
			}
		};
		return listener;
	}

	private CompoundButton.OnCheckedChangeListener getListenerForDay(){
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					updateKey("PREF_TRAFFICLIMIT_DAY_ENABLED",isChecked);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					updateKey("PREF_VOICELIMIT_DAY_ENABLED",isChecked);									
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					updateKey("PREF_SMSLIMIT_DAY_ENABLED",isChecked);					
				} 
			}
		};
		return listener;
	}
	
	private CompoundButton.OnCheckedChangeListener getListenerForCustomPeriod(){
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					updateKey("PREF_TRAFFICLIMIT_CUSTOM_ENABLED",isChecked);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					updateKey("PREF_VOICELIMIT_CUSTOM_ENABLED",isChecked);									
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					updateKey("PREF_SMSLIMIT_CUSTOM_ENABLED",isChecked);					
				} 
			}
		};
		return listener;
	}

	/**
	 * Builds the month settings-icon listener. Each click creates a new SetupAssistantConfigDialog
	 * on the same activity and preferences and opens it for the current step and the month period.
	 * The listeners for the other periods differ only in the period they pass.
	 */
	private View.OnClickListener getListenerForSettingsMonth(){
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetupAssistantConfigDialog configDialog = new SetupAssistantConfigDialog(mActivity, mSharedPrefs);
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_DATA_PLAN_DIALOG, PERIOD_MONTH);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_VOICE_PLAN_DIALOG, PERIOD_MONTH);
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_SMS_PLAN_DIALOG, PERIOD_MONTH);
				} 
			}
		};
		return onClickListener;
	}	

	private View.OnClickListener getListenerForSettingsWeek(){
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetupAssistantConfigDialog configDialog = new SetupAssistantConfigDialog(mActivity, mSharedPrefs);
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_DATA_PLAN_DIALOG, PERIOD_WEEK);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_VOICE_PLAN_DIALOG, PERIOD_WEEK);
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_SMS_PLAN_DIALOG, PERIOD_WEEK);
				} 
			}
		};
		return onClickListener;
	}	

	private View.OnClickListener getListenerForSettingsDay(){
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetupAssistantConfigDialog configDialog = new SetupAssistantConfigDialog(mActivity, mSharedPrefs);
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_DATA_PLAN_DIALOG, PERIOD_DAY);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_VOICE_PLAN_DIALOG, PERIOD_DAY);						
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_SMS_PLAN_DIALOG, PERIOD_DAY);						
				} 
			}
		};
		return onClickListener;
	}	
	
	private View.OnClickListener getListenerForSettingsCustomPeriod(){
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetupAssistantConfigDialog configDialog = new SetupAssistantConfigDialog(mActivity, mSharedPrefs);
				if (mCurrentDialog==SetupAssistant.SET_DATA_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_DATA_PLAN_DIALOG, PERIOD_CUSTOM);
				} else if (mCurrentDialog==SetupAssistant.SET_VOICE_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_VOICE_PLAN_DIALOG, PERIOD_CUSTOM);
				} else if (mCurrentDialog==SetupAssistant.SET_SMS_PLAN_DIALOG){
					configDialog.showConfigDialog(SetupAssistant.SET_SMS_PLAN_DIALOG, PERIOD_CUSTOM);
				} 
			}
		};
		return onClickListener;
	}
	
	/**
	 * Sets the header to the current step's title. It is null for a step with no entry in
	 * mTitleConfig.
	 */
	private void configureTitle(){
		TextView tv = (TextView)mLayout.findViewById(R.id.title);
		String title = mTitleConfig.get(mCurrentDialog);
		tv.setText(title);
	}

	/**
	 * Shows and wires only the buttons whose label is non-null for the current step. Buttons that
	 * stay hidden keep whatever click listener they had before.
	 */
	private void configureNavigationButtons(){
		String[] buttons = mButtonConfig.get(mCurrentDialog);
		
		// In single-section mode, the step's entry is overwritten with an OK-only row. The change
		// stays in this instance's map, so later pages of the same step on this instance also get
		// only OK.
		if (isShowSectionOnly){
			mButtonConfig.remove(mCurrentDialog);
			// OK goes in the Finish slot because that handler closes the dialog. Slot 0 would
			// instead advance to the next step.
			mButtonConfig.put(mCurrentDialog, new String[] {null, null, null, mCtx.getString(R.string.radioopt_general_ok), null});
			buttons =  mButtonConfig.get(mCurrentDialog);
		}
			
		// Slot 0 advances, like Next. On the start page this turns step 0 into 1 and rebuilds the
		// page as the data page.
		if (buttons[0]!=null){
			Button btnOK = (Button)mLayout.findViewById(R.id.info_ok);
			btnOK.setText(buttons[0]);
			btnOK.setVisibility(View.VISIBLE);
			View.OnClickListener onClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mCurrentDialog = mCurrentDialog + 1;
					showInfoDialog(mCurrentDialog);
				}
			};
			btnOK.setOnClickListener(onClickListener);
		}
		
		if (buttons[1]!=null){
			Button btnCancel = (Button)mLayout.findViewById(R.id.info_cancel);
			btnCancel.setText(buttons[1]);
			btnCancel.setVisibility(View.VISIBLE);
			View.OnClickListener onClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						// Cancel and Finish both just close the dialog. Choices are already saved,
						// since each checkbox commits when toggled.
						mDialog.cancel();
				}
			};
			btnCancel.setOnClickListener(onClickListener);
		}
		
		if (buttons[2]!=null){
			Button btnPrevious = (Button)mLayout.findViewById(R.id.info_prev);
			btnPrevious.setText(buttons[2]);
			btnPrevious.setVisibility(View.VISIBLE);
			View.OnClickListener onClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						// Previous steps back by one. It is only configured on the voice and SMS
						// pages, so the smallest step it leads to is the data page.
						mCurrentDialog = mCurrentDialog - 1;
						showInfoDialog(mCurrentDialog);
				}
			};
			btnPrevious.setOnClickListener(onClickListener);			
		}
		
		if (buttons[3]!=null){
			Button btnFinish = (Button)mLayout.findViewById(R.id.info_finish);
			btnFinish.setText(buttons[3]);
			btnFinish.setVisibility(View.VISIBLE);
			View.OnClickListener onClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						mDialog.cancel();
				}
			};
			btnFinish.setOnClickListener(onClickListener);						
		}
		
		// Next steps forward by one. It is not configured on the SMS page, so the largest step it
		// leads to is SET_SMS_PLAN_DIALOG.
		if (buttons[4]!=null){
			Button btnNext = (Button)mLayout.findViewById(R.id.info_next);
			btnNext.setText(buttons[4]);
			btnNext.setVisibility(View.VISIBLE);
			View.OnClickListener onClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						mCurrentDialog = mCurrentDialog + 1;
						showInfoDialog(mCurrentDialog);
				}
			};
			btnNext.setOnClickListener(onClickListener);									
		}
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		LOG.dd(TAG + "." + "OnSharedPreferenceChanged ", key);
		if (mPreferenceSelector.contains(key)){
			RelativeLayout infoLayout = (RelativeLayout) mLayout.findViewById(R.id.info_rlt);
			updateDialogContent(infoLayout, mCurrentDialog);
		}
	}
}
