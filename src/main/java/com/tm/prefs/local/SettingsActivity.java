/*
 * Shows the app's settings as one flat preference list built from several XML resources, with the
 * voice, SMS, engineering and friendly-user sections added only in the plus configuration.
 * onCreate inflates the sections and binds fields to preferences by key. It may then open a plan
 * screen or scroll to a category named in the intent, and it collapses each section's detail rows
 * so that clicking a header row shows or hides them. Summaries are filled from the private
 * preferences file in onResume and rebuilt per changed key by onSharedPreferenceChanged, which is
 * registered in onResume and unregistered in onDestroy. The key lookups must run after the XML is
 * inflated and before the collapse and toggle setup, because those steps use the bound fields.
 */
package com.tm.prefs.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.gui.Footerbar;
import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMSms;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.HashMap;

/**
 * The activity is its own shared-preference listener. The toggle flags and bound preference fields
 * are state shared between the click listeners, the lifecycle methods and the summary builders.
 */
public class SettingsActivity extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    /**
     * Reference to this activity kept for the anonymous click listeners, which pass it to
     * SetupAssistant.
     */
    Activity _activity;

    InfoDialog mInfoDialog;
    LotteryInfoDialog mLotteryInfoDialog;
    PreferenceScreen mSetupWizzard;

	SetDataDialog mSetTraffic;
    /**
     * Intent extra key whose value names a top-level category key; onCreate scrolls the list to
     * that category's header row if the key appears in the first-level mapping.
     */
    public static String sIntentPreferenceExtra = "preference";
    private static final String TAG = "Settings";
    /**
     * Intent extra key read by openChildPrefs; the LAUNCH_* values below choose which plan screen
     * or lottery item is clicked on start, and LAUNCH_DEFAULT (0) clicks nothing.
     */
    public static final String LAUNCH_MODE = "LAUNCH_MODE";
    public static final int LAUNCH_DEFAULT = 0;
    public static final int LAUNCH_DATA = 1;
    public static final int LAUNCH_VOICE = 2;
    public static final int LAUNCH_SMS = 3;
    public static final int LAUNCH_SPEEDTEST_LOTTERY = 14;

    TMMonitor monitor;

    /**
     * Opens the same private file that addPreferences points the PreferenceManager at, so values
     * written by the preference widgets are read here and their changes reach
     * onSharedPreferenceChanged.
     */
    SharedPreferences mSharedPrefs;

    PreferenceScreen mViewTraffic;
    PreferenceScreen mPlanTraffic, mSetDataPlan;
    Preference mClearDataTraffic, mExportTraffic;
    PreferenceScreen mLocationTraffic;

    SetLocationHomeDialog mSetLocationTrafficHome;
    SetLocationWorkDialog mSetLocationTrafficWork;

    ListPreference mAggregationPeriod, mTrafficSort;

    PreferenceScreen mPlanVoice, mSetVoicePlan;
    PreferenceScreen mSetVoice;
    PreferenceScreen mViewVoice;
    Preference mClearDataVoice;
    Preference mExportVoice;
    Preference mTiming;
    ListPreference mAggregationPeriodVoice;

    private Preference mClearDataSMS;
    Preference mExportSMS;
    private PreferenceScreen mPlanSMS;
    PreferenceScreen mSetSMSPlan;
    private PreferenceScreen mSetSMS;
    private PreferenceScreen mViewSMS;
    private ListPreference mAggregationPeriodSMS;
    ListPreference mWidgetStyle;

    Preference mSpeedtestReferencePage, mSpeedtestInterval;
    Preference mEnableSpeedtest;
    Preference mEnableWebsitetest;
    Preference mEnableVideoTest;
    Preference mEnableManualVideoTest;
    Preference mEnableVideoHQ;
    Preference mVideotestResolution;
	Preference mUserName;
	CheckBoxPreference mAuthentication;

    Footerbar footerbar;

    TMSms tmSms;

    /**
     * Each flag is true while its section's detail rows are out of the list. A click on the
     * section header adds the rows when the flag is true and removes them when it is false, then
     * inverts the flag. initViews sets the flags to true right after removing the rows, which
     * keeps flag and list in step.
     */
    boolean bTogglePlanTraffic;
    boolean bToggleViewTraffic;
    boolean bToggleTrafficPlanVoice;
    boolean bToggleTrafficViewVoice;
    boolean bTogglePlanVoice;
    boolean bToggleViewVoice;
    boolean bTogglePlanSMS;
    boolean bToggleViewSMS;
    boolean bToggleLocationTraffic;
    /**
     * List view of the preference screen, used to scroll to a category header row.
     */
    ListView lvPrefs;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Context ctx = getApplicationContext();
		_activity=this;
		setContentView(R.layout.activity_settings);
		footerbar = Footerbar.getInstance(SettingsActivity.this);
        footerbar.addFooterbar();

        TextView tv = (TextView)findViewById(R.id.versionInfo);
        tv.setText("v " + Utils.getVersionName());

    	lvPrefs = getListView();
        // Must run before any findPreference call, since the screen holds no preferences until the
        // XML resources are added.
        addPreferences();

		mSharedPrefs = ctx.getSharedPreferences(
				"com.radioopt.trafficmonitor.prefs",
				android.content.Context.MODE_PRIVATE);

        // Binds the fields by key; openChildPrefs, initViews and the toggle setup all use these
        // fields, so this must come first.
        linkPreferenceScreens();
        // Runs before initViews, while every detail row is still inside its category, so the row
        // positions it computes count all children.
        openChildPrefs();
        // Collapses the detail rows and sets every toggle flag to true, which the toggles
        // installed next rely on.
        initViews();
		addTrafficPlanToggle();
		addTrafficViewToggle();
		addLocationTrafficToggle();

        // Voice and SMS toggles are installed only in the plus configuration, matching the
        // sections that addPreferences inflated.
        if (TMCoreMediator.getTMConfiguration().isTMPlus() ) {

            addVoicePlanToggle();
            addVoiceViewToggle();
            addSMSPlanToggle();
            addSMSViewToggle();
        }

        // The mapping is built here after initViews, so it counts only the rows left visible after
        // collapsing.
        String focusedPreference = this.getIntent().getStringExtra(sIntentPreferenceExtra);
        HashMap<String,Integer> firstLevelScreenMapping = getFirstLevelScreenMapping();
        jumpToPreference(focusedPreference, firstLevelScreenMapping);

	}

    /**
     * Convenience overload that builds a fresh category mapping, so positions reflect the rows
     * currently in the list.
     */
    private void jumpToPreference(String strPreference) {
        HashMap<String,Integer> firstLevelScreenMapping = getFirstLevelScreenMapping();
        jumpToPreference(strPreference, firstLevelScreenMapping);
    }

    /**
     * Does nothing when the key is null or is not a first-level category key; otherwise the stored
     * row position is placed in focus_position for the posted Runnable.
     */
    private void jumpToPreference(String strPreference, HashMap<String,Integer> screenMapping) {
        if(strPreference!=null && screenMapping.get(strPreference)!=null) {
            focus_position = screenMapping.get(strPreference);

            // Posting defers setSelection to a later pass of the UI thread, after the current
            // onCreate work has finished and the list has its rows.
            lvPrefs.post(new Runnable() {
                public void run() {
                    lvPrefs.setSelection(focus_position);
                }
            });

        }
    }

    /**
     * Maps each top-level category key to the flat list position of its header row, counting one
     * row per category header plus one per child currently in it. With a general category of 3
     * children, general maps to 0 and traffic to 4; a traffic category of 5 children then puts
     * voice at 10. Only direct children are counted, so a nested screen counts as a single row.
     */
    private HashMap<String,Integer> getFirstLevelScreenMapping() {
        HashMap<String,Integer> mapping = new HashMap<String, Integer>();
        String[] strPreferencesToMap = new String[]{
                "PREFKEY_GENERAL_CATEGORY",
                "PREFKEY_TRAFFIC_CATEGORY",
                "PREFKEY_VOICE_CATEGORY",
                "PREFKEY_SMS_CATEGORY",
                "PREFKEY_SPEEDTEST_CATEGORY",
                "PREFKEY_QOS_CATEGORY",
                "PREFKEY_ENGINEERING_CATEGORY",
                "PREFKEY_FRIENDLYUSERMODE_CATEGORY"
        };

        // Running row total, which is always the position of the next category header.
        int nNumOfPreferences = 0;
        Preference pref;
        PreferenceGroup prefGrp;
        try {
            for (int i = 0; i < strPreferencesToMap.length; i++) {
                // The key is stored before its category is looked up. If a category is not on the
                // screen, findPreference returns null and the category adds no rows, so its key
                // holds the position of the next category.
                mapping.put(strPreferencesToMap[i], nNumOfPreferences);
                pref = getPreferenceScreen().findPreference(strPreferencesToMap[i]);
                if (pref == null) {
                    continue;
                }
                // A key naming a preference that is not a group would throw ClassCastException
                // here; the catch logs it and returns the mapping built so far.
                prefGrp = (PreferenceGroup)pref;
                // Adds one row for the header plus one for each child the category holds now.
                nNumOfPreferences=nNumOfPreferences+prefGrp.getPreferenceCount()+1;
            }
            return mapping;
        } catch (Exception e) {
            LOG.stackTrace(TAG, e);
            return mapping;
        }

    }

    /**
     * Traffic, speed-test and general fields are always bound; voice, SMS, friendly-user and
     * engineering fields are bound only in the plus configuration, the only case in which those
     * sections are inflated.
     */
    private void linkPreferenceScreens() {
        linkPreferencesTrafficSection();
        linkPreferencesSpeedTestSection();
        linkPreferencesGeneralSection();

        if (TMCoreMediator.getTMConfiguration().isTMPlus() ) {
            linkPreferencesVoiceSection();
            linkPreferencesSMSSection();
            linkPreferencesFriendlyUserSection();
            linkPreferencesEngineeringSection();
        }
    }

    /**
     * Binds the info dialog, the widget style list and the setup wizard item, whose click opens a
     * SetupWizzard for this activity.
     */
    private void linkPreferencesGeneralSection() {
        mInfoDialog=(InfoDialog)getPreferenceScreen().findPreference("INFO_DIALOG");
        mWidgetStyle=(ListPreference) getPreferenceScreen().findPreference("PREFKEY_WIDGET_STYLE");
        mSetupWizzard =(PreferenceScreen) getPreferenceScreen().findPreference("SETUP_WIZZARD");

        SettingsActivity activity = this;
        mSetupWizzard.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SetupWizzard wizzard = new SetupWizzard(activity);
                wizzard.show();
                // Returning false lets the framework continue with the item's default click
                // handling after the wizard is shown.
                return false;
            }
        });
    }

    /**
     * The info summary is the plus or standard description followed by " v ", the version name and
     * the version code in parentheses, chosen by the same plus flag that controls which sections
     * are inflated.
     */
    private void setGeneralSummaries(Resources res) {
        String summary = "";
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            summary = getString(R.string.app_plus_descrip) + " v " + Utils.getVersionName() + " (vc " + Utils.getVersionCode() + ")";
        } else {
            summary = getString(R.string.app_descrip) + " v " + Utils.getVersionName() + " (vc " + Utils.getVersionCode() + ")";
        }
        mInfoDialog.setSummary(summary);

        String period[] = res.getStringArray(R.array.radioopt_config_widget_styles);
        // The list stores its selected index as a string, parsed here to pick the style name; "0"
        // selects the first entry.
        int index = Integer.parseInt(mSharedPrefs.getString("PREFKEY_WIDGET_STYLE", "0"));

        mWidgetStyle.setSummary(period[index]);
    }

    /**
     * Bound so setSpeedtestSummaries can set its summary and initViews can remove it.
     */
    private void linkPreferencesSpeedTestSection() {
        mLotteryInfoDialog = (LotteryInfoDialog) getPreferenceScreen().findPreference("INFO_DIALOG_LOTTERY");
    }

    /**
     * Keeps references to the engineering rows so setEngineeringPrefs can add them back after
     * removeAll has emptied the category.
     */
    private void linkPreferencesEngineeringSection() {
        mSpeedtestInterval=findPreference("KEY_SPEEDTEST_TRIGGER");
        mSpeedtestReferencePage=findPreference("KEY_SPEEDTEST_REFERENCEPAGE");
        mEnableSpeedtest=findPreference("PREF_SET_ENABLE_SPEEDTEST");
        mEnableWebsitetest=findPreference("PREF_SET_ENABLE_WEBSITETEST");
        mEnableVideoTest=findPreference("PREF_SET_ENABLE_VIDEOTEST");
        mEnableManualVideoTest=findPreference("PREF_SET_ENABLE_MANUAL_VIDEOTEST");
        mEnableVideoHQ=findPreference("PREF_SET_VIDEO_HQ");
        mVideotestResolution=findPreference("PREF_SET_VIDEO_RESOLUTION");
    }

    /**
     * Kept so setFriendlyUserPrefs can remove and re-add these two rows and set the checkbox.
     */
    private void linkPreferencesFriendlyUserSection() {

        mUserName=findPreference("PREFKEY_CUSTOMER_SET_DOMAIN");
        mAuthentication=(CheckBoxPreference) findPreference("PREFKEY_CUSTOMER_ENABLE");

    }

    /**
     * Binds the voice rows so the toggles and initViews can remove and re-add them; clicking the
     * voice-plan row opens SetupAssistant limited to voice.
     */
    private void linkPreferencesVoiceSection() {
        PreferenceScreen mScreen = getPreferenceScreen();

        mPlanVoice = (PreferenceScreen)mScreen.findPreference("PLAN_VOICE");
        mSetVoice = (PreferenceScreen)getPreferenceScreen().findPreference("SET_VOICE_SCREEN");
        mExportVoice = (Preference) mScreen.findPreference("EXPORT_TRAFFIC_VOICE");
        mClearDataVoice = (Preference) mScreen.findPreference("CLEAR_VOICE_DATA");
        mViewVoice  = (PreferenceScreen)getPreferenceScreen().findPreference("VIEW_VOICE");
        mAggregationPeriodVoice  = (ListPreference) mScreen.findPreference("PREF_VOICE_AGGREGATION");
        mTiming = findPreference("PREF_SET_TIMING_INTERVAL");

        mSetVoicePlan = (PreferenceScreen) mScreen.findPreference("SET_VOICE_PLAN");
        mSetVoicePlan.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                SetupAssistant setupAssi = new SetupAssistant(_activity);
                setupAssi.showVoiceOnly();
                return false;
            }
        });
    }

    /**
     * Binds the SMS rows so the toggles and initViews can remove and re-add them; clicking the
     * SMS-plan row opens SetupAssistant limited to SMS.
     */
    private void linkPreferencesSMSSection() {
        PreferenceScreen mScreen = getPreferenceScreen();

        mPlanSMS = (PreferenceScreen)mScreen.findPreference("PLAN_SMS");
        mSetSMS = (PreferenceScreen)getPreferenceScreen().findPreference("SET_SMS_SCREEN");
        mExportSMS = (Preference) mScreen.findPreference("EXPORT_TRAFFIC_SMS");
        mClearDataSMS = (Preference) mScreen.findPreference("CLEAR_SMS_DATA");
        mViewSMS  = (PreferenceScreen) mScreen.findPreference("VIEW_SMS");
        mAggregationPeriodSMS = (ListPreference) mScreen.findPreference("PREF_SMS_AGGREGATION");

        mSetSMSPlan = (PreferenceScreen) mScreen.findPreference("SET_SMS_PLAN");
        mSetSMSPlan.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                SetupAssistant setupAssi = new SetupAssistant(_activity);
                setupAssi.showSMSOnly();
                return false;
            }
        });
    }

    /**
     * Binds the traffic rows, including the home and work location rows, so the toggles and
     * initViews can remove and re-add them; clicking the data-plan row opens SetupAssistant
     * limited to data.
     */
    private void linkPreferencesTrafficSection() {
        PreferenceScreen mScreen = getPreferenceScreen();

        mPlanTraffic = (PreferenceScreen) mScreen.findPreference("PLAN_TRAFFIC");
        mSetTraffic=(SetDataDialog) mScreen.findPreference("SET_TRAFFIC_SCREEN");
        mExportTraffic = (Preference) mScreen.findPreference("EXPORT_TRAFFIC_DATA");
        mClearDataTraffic = (Preference) mScreen.findPreference("CLEAR_TRAFFIC_DATA");
        mViewTraffic = (PreferenceScreen) mScreen.findPreference("VIEW_TRAFFIC");
        mAggregationPeriod = (ListPreference) mScreen.findPreference("PREF_TRAFFIC_AGGREGATION");
        mTrafficSort = (ListPreference) mScreen.findPreference("PREF_TRAFFIC_SORT");
        mLocationTraffic = (PreferenceScreen) mScreen.findPreference("LOCATION_TRAFFIC");
        mSetLocationTrafficHome=(SetLocationHomeDialog) mScreen.findPreference("SET_LOCATION_HOME");
        mSetLocationTrafficWork=(SetLocationWorkDialog) mScreen.findPreference("SET_LOCATION_WORK");
        mSetDataPlan=(PreferenceScreen) mScreen.findPreference("SET_DATA_PLAN");
        mSetDataPlan.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SetupAssistant setupAssi = new SetupAssistant(_activity);

                setupAssi.showDataOnly();
                return false;
            }
        });
    }

    /**
     * Sets the lottery summary only while the lottery info flag is on; otherwise initViews has
     * already removed the item. Participating without winning shows the participate text with the
     * main layout, participating and winning shows the win text with the red layout, and any other
     * state shows the not-participate text and leaves the layout as it is.
     */
    private void setSpeedtestSummaries() {
        String strSummary = "";

        if (LocalPreferences.getShowPopUpOnViewStateLotteryInfo()) {
            if (LocalPreferences.takePartOnCompetition() && !LocalPreferences.winningState()) {
                strSummary = getString(R.string.radioopt_lottery_settings_summary_participate);
                this.getPreferenceScreen().findPreference("INFO_DIALOG_LOTTERY").setLayoutResource(R.layout.elem_settings_screen_main);
            } else {
                if (LocalPreferences.takePartOnCompetition() && LocalPreferences.winningState()) {
                    strSummary = getString(R.string.radioopt_lottery_you_win);
                    this.getPreferenceScreen().findPreference("INFO_DIALOG_LOTTERY").setLayoutResource(R.layout.elem_settings_screen_main_red);
                } else {
                    strSummary = getString(R.string.radioopt_lottery_settings_summary_not_participate);
                }
            }
            mLotteryInfoDialog.setSummary(strSummary);
        }
    }

    /**
     * Recomputes the lottery summary only for the participation and winning-state keys; every
     * other key is ignored after logging.
     */
    private void setSpeedtestSummariesOnSharedPreferenceChanged(String key) {
        LOG.dd("Settings.speed", key);
        if (key.equals("KEY_SPEEDTEST_COMPETITION_TAKE_PART") || key.equals("KEY_SPEEDTEST_COMPETITION_WINNING_STATE")) {
            setSpeedtestSummaries();
        }
    }

    /**
     * The location screen summary is "home; work", each part being the configured value or the
     * not-configured string. The home and work rows get titles from entries 1 and 2 of the
     * location array, prefixed by the location label.
     */
    private void setLocationTrafficSummaries() {
        LocTrafficMediator mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();
        mLocationTraffic.setSummary(getLocationTrafficSummariesHome(mLocTraffic)+"; "+getLocationTrafficSummariesWork(mLocTraffic));
        String mLocation = getApplicationContext().getResources().getStringArray(R.array.radioopt_loc_traffic)[1];
        mSetLocationTrafficHome.setTitle(getString(R.string.radioopt_device_tabicon_location)+": "+mLocation);
        mSetLocationTrafficHome.setSummary(getLocationTrafficSummariesHome(mLocTraffic));
        mLocation = getApplicationContext().getResources().getStringArray(R.array.radioopt_loc_traffic)[2];
        mSetLocationTrafficWork.setTitle(getString(R.string.radioopt_device_tabicon_location)+": "+mLocation);
        mSetLocationTrafficWork.setSummary(getLocationTrafficSummariesWork(mLocTraffic));
    }

    /**
     * Returns the stored home value only when isHOME reports it set, else the not-configured text.
     */
    private String getLocationTrafficSummariesHome (LocTrafficMediator mLocTraffic) {
        return mLocTraffic.isHOME()?mLocTraffic.getHOME():getApplicationContext().getString(R.string.radioopt_loc_not_configured);
    }

    private String getLocationTrafficSummariesWork (LocTrafficMediator mLocTraffic) {
        return mLocTraffic.isWORK()?mLocTraffic.getWORK():getApplicationContext().getString(R.string.radioopt_loc_not_configured);
    }

    /**
     * Row position read by the Runnable posted in jumpToPreference; it is held in a field so the
     * value is still there when the Runnable runs.
     */
    int focus_position;



	/**
	 * Clicks one row of the root list, chosen by the LAUNCH_MODE extra, so the activity opens
	 * directly on a plan screen or on the lottery item. The row is the category header position,
	 * plus one to skip the header, plus the child's order value; for example, traffic at position
	 * 4 and a data-plan order of 2 give row 7. The click runs that row's own click listener, set
	 * in the link methods.
	 */
	@SuppressWarnings("deprecation")
	private void openChildPrefs() {
		int start_mode = getIntent().getIntExtra(LAUNCH_MODE, LAUNCH_DEFAULT);
        LOG.dd("Settings.startmode", "" + start_mode);

        if (start_mode==LAUNCH_DATA) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_TRAFFIC_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            // The null view and parent are accepted because the screen looks up the clicked item
            // by position in its root adapter.
            screen.onItemClick(null, null, 1 + offset + screen.findPreference("SET_DATA_PLAN").getOrder(), 0);
        } else if (start_mode==LAUNCH_VOICE) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_VOICE_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            screen.onItemClick(null, null, offset + 1 + screen.findPreference("SET_VOICE_PLAN").getOrder(), 0);
        } else if (start_mode==LAUNCH_SMS) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_SMS_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            screen.onItemClick(null, null, offset + 1 + screen.findPreference("SET_SMS_PLAN").getOrder(), 0);
        } else if (start_mode==LAUNCH_SPEEDTEST_LOTTERY) {
            int offset = getFirstLevelScreenMapping().get("PREFKEY_SPEEDTEST_CATEGORY");
            PreferenceScreen screen = getPreferenceScreen();
            screen.onItemClick(null, null, offset + 1 + screen.findPreference("INFO_DIALOG_LOTTERY").getOrder(), 0);
        }

	}

	/**
	 * Points the PreferenceManager at the same private file that mSharedPrefs opens, then appends
	 * each section's XML in display order. This order fixes the category positions that
	 * getFirstLevelScreenMapping computes.
	 */
	@SuppressWarnings("deprecation")
	private void addPreferences() {

		PreferenceManager prefMgr = getPreferenceManager();
		prefMgr.setSharedPreferencesName("com.radioopt.trafficmonitor.prefs");
		prefMgr.setSharedPreferencesMode(android.content.Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.preferences_general);
		addPreferencesFromResource(R.xml.preferences_traffic);
        // Voice and SMS sit between traffic and speed test, and only in the plus configuration;
        // otherwise their mapping keys take the speed-test position.
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            addPreferencesFromResource(R.xml.preferences_voice);
            addPreferencesFromResource(R.xml.preferences_sms);
        }

		addPreferencesFromResource(R.xml.preferences_speedtest);
		addPreferencesFromResource(R.xml.preferences_qos);

        // Engineering and friendly-user sections come last and exist only in the plus
        // configuration, where setEngineeringPrefs and setFriendlyUserPrefs may blank them.
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            addPreferencesFromResource(R.xml.preferences_engineering);
            addPreferencesFromResource(R.xml.preferences_friendly_user);
        }

	}
	

	/**
	 * A click on the traffic view row shows or hides the aggregation and sort rows; the blue
	 * layout marks the expanded state.
	 */
	private void addTrafficViewToggle() {
		mViewTraffic.setOnPreferenceClickListener(new OnPreferenceClickListener() {


			public boolean onPreferenceClick(Preference preference) {
				if (bToggleViewTraffic) {
					mViewTraffic.setLayoutResource(R.layout.elem_settings_screen_main_blue);
					PreferenceGroup trafficCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
					
					
					trafficCat.addPreference(mAggregationPeriod);
					trafficCat.addPreference(mTrafficSort);
					bToggleViewTraffic = false;
				} else {
					mViewTraffic.setLayoutResource(R.layout.elem_settings_screen_main);
					PreferenceGroup trafficCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
					trafficCat.removePreference(mAggregationPeriod);
					trafficCat.removePreference(mTrafficSort);
					bToggleViewTraffic = true;
				}
				return false;
			}
		});
	}

    /**
     * A click on the location row shows or hides the home and work location rows, with the same
     * flag and layout scheme as the other toggles.
     */
    private void addLocationTrafficToggle() {
        mLocationTraffic.setOnPreferenceClickListener(new OnPreferenceClickListener() {


            public boolean onPreferenceClick(Preference preference) {
                if (bToggleLocationTraffic) {
                    mLocationTraffic.setLayoutResource(R.layout.elem_settings_screen_main_blue);
                    PreferenceGroup trafficCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    trafficCat.addPreference(mSetLocationTrafficHome);
                    trafficCat.addPreference(mSetLocationTrafficWork);
                    bToggleLocationTraffic = false;
                } else {
                    mLocationTraffic.setLayoutResource(R.layout.elem_settings_screen_main);
                    PreferenceGroup trafficCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
                    trafficCat.removePreference(mSetLocationTrafficHome);
                    trafficCat.removePreference(mSetLocationTrafficWork);
                    bToggleLocationTraffic = true;
                }
                return false;
            }
        });
    }

	/**
	 * A click on the traffic plan row shows or hides the data-plan, set-traffic, export and clear
	 * rows together.
	 */
	private void addTrafficPlanToggle() {
		mPlanTraffic.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			

			public boolean onPreferenceClick(Preference preference) {
				if (bTogglePlanTraffic) {
					mPlanTraffic.setLayoutResource(R.layout.elem_settings_screen_main_blue);
					PreferenceGroup trafficCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
					
					trafficCat.addPreference(mSetDataPlan);
					trafficCat.addPreference(mSetTraffic);
					trafficCat.addPreference(mExportTraffic);
					trafficCat.addPreference(mClearDataTraffic);
					bTogglePlanTraffic = false;
				} else {
					mPlanTraffic.setLayoutResource(R.layout.elem_settings_screen_main);
					PreferenceGroup trafficCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
					trafficCat.removePreference(mSetDataPlan);
					trafficCat.removePreference(mSetTraffic);
					trafficCat.removePreference(mExportTraffic);
					trafficCat.removePreference(mClearDataTraffic);
					bTogglePlanTraffic = true;
				}
				return false;
			}
		});
	}
	
	/**
	 * A click on the voice view row shows or hides the voice aggregation row.
	 */
	private void addVoiceViewToggle() {
		mViewVoice.setOnPreferenceClickListener(new OnPreferenceClickListener() {


			public boolean onPreferenceClick(Preference preference) {
				if (bToggleViewVoice) {
					mViewVoice.setLayoutResource(R.layout.elem_settings_screen_main_blue);
					PreferenceGroup voiceCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
					
					voiceCat.addPreference(mAggregationPeriodVoice);
					bToggleViewVoice = false;
				} else {
					mViewVoice.setLayoutResource(R.layout.elem_settings_screen_main);
					PreferenceGroup voiceCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
					voiceCat.removePreference(mAggregationPeriodVoice);
					bToggleViewVoice = true;
				}
				return false;
			}
		});
	}

	/**
	 * A click on the voice plan row shows or hides the voice-plan, export, clear and timing rows
	 * together.
	 */
	private void addVoicePlanToggle() {
		mPlanVoice.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			

			public boolean onPreferenceClick(Preference preference) {
				if (bTogglePlanVoice) {
					mPlanVoice.setLayoutResource(R.layout.elem_settings_screen_main_blue);
					PreferenceGroup voiceCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
					
					voiceCat.addPreference(mSetVoicePlan);
					voiceCat.addPreference(mExportVoice);
					voiceCat.addPreference(mClearDataVoice);
					voiceCat.addPreference(mTiming);
					bTogglePlanVoice = false;
				} else {
					mPlanVoice.setLayoutResource(R.layout.elem_settings_screen_main);
					PreferenceGroup voiceCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
					voiceCat.removePreference(mSetVoicePlan);
					voiceCat.removePreference(mExportVoice);
					voiceCat.removePreference(mClearDataVoice);
					voiceCat.removePreference(mTiming);
					bTogglePlanVoice = true;
				}
				return false;
			}
		});
	}
	/**
	 * A click on the SMS view row shows or hides the SMS aggregation row.
	 */
	private void addSMSViewToggle() {
		mViewSMS.setOnPreferenceClickListener(new OnPreferenceClickListener() {


			public boolean onPreferenceClick(Preference preference) {
				if (bToggleViewSMS) {
					mViewSMS.setLayoutResource(R.layout.elem_settings_screen_main_blue);
					PreferenceGroup SMSCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
					
					SMSCat.addPreference(mAggregationPeriodSMS);
					bToggleViewSMS = false;
				} else {
					mViewSMS.setLayoutResource(R.layout.elem_settings_screen_main);
					PreferenceGroup SMSCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
					SMSCat.removePreference(mAggregationPeriodSMS);
					bToggleViewSMS = true;
				}
				return false;
			}
		});
	}

	/**
	 * A click on the SMS plan row shows or hides the SMS-plan, export and clear rows together.
	 */
	private void addSMSPlanToggle() {
		mPlanSMS.setOnPreferenceClickListener(new OnPreferenceClickListener() {


			public boolean onPreferenceClick(Preference preference) {
				if (bTogglePlanSMS) {
					mPlanSMS.setLayoutResource(R.layout.elem_settings_screen_main_blue);
					PreferenceGroup SMSCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
					
					SMSCat.addPreference(mSetSMSPlan);
					SMSCat.addPreference(mExportSMS);
					SMSCat.addPreference(mClearDataSMS);
					bTogglePlanSMS = false;
				} else {
					mPlanSMS.setLayoutResource(R.layout.elem_settings_screen_main);
					PreferenceGroup SMSCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
					SMSCat.removePreference(mSetSMSPlan);
					SMSCat.removePreference(mExportSMS);
					SMSCat.removePreference(mClearDataSMS);
					bTogglePlanSMS = true;
				}
				return false;
			}
		});
	}


	/**
	 * Removes every detail row so each section starts collapsed, matching the toggle flags set to
	 * true. In the plus configuration the set-voice and set-SMS screens are removed as well and
	 * stay out of the list, since neither the voice nor the SMS toggle adds them back.
	 */
	private void initViews() {
		
		PreferenceGroup trafficCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC_CATEGORY");
        trafficCat.removePreference(mSetDataPlan);
		trafficCat.removePreference(mSetTraffic);
		trafficCat.removePreference(mExportTraffic);
		trafficCat.removePreference(mClearDataTraffic);
		trafficCat.removePreference(mAggregationPeriod);
        trafficCat.removePreference(mTrafficSort);
        trafficCat.removePreference(mSetLocationTrafficHome);
        trafficCat.removePreference(mSetLocationTrafficWork);
		bTogglePlanTraffic = true;
		bToggleViewTraffic = true;
        bToggleLocationTraffic = true;

        if (TMCoreMediator.getTMConfiguration().isTMPlus() ) {
            PreferenceGroup voiceCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE_CATEGORY");
            voiceCat.removePreference(mSetVoicePlan);
            voiceCat.removePreference(mSetVoice);
            voiceCat.removePreference(mExportVoice);
            voiceCat.removePreference(mClearDataVoice);
            voiceCat.removePreference(mTiming);
            voiceCat.removePreference(mAggregationPeriodVoice);
            bTogglePlanVoice = true;
            bToggleViewVoice = true;

            PreferenceGroup SMSCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS_CATEGORY");
            SMSCat.removePreference(mSetSMSPlan);
            SMSCat.removePreference(mSetSMS);
            SMSCat.removePreference(mExportSMS);
            SMSCat.removePreference(mClearDataSMS);
            SMSCat.removePreference(mAggregationPeriodSMS);
            bTogglePlanSMS = true;
            bToggleViewSMS = true;

            // Engineering and friendly-user rows are then shown or blanked according to their
            // current modes.
            setEngineeringPrefs();
            setFriendlyUserPrefs();

        }

        // The lottery item stays in the speed-test category only while its info flag is set.
        if (!LocalPreferences.getShowPopUpOnViewStateLotteryInfo()) {
            PreferenceGroup speedCat = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SPEEDTEST_CATEGORY");
            speedCat.removePreference(mLotteryInfoDialog);
        }

	}

    /**
     * Empties and blanks the engineering category when the configuration has no engineering mode
     * or its state is 0. Otherwise it restores the category layout and title, adds the eight
     * engineering rows back, and refreshes their summaries. It runs from initViews, onResume,
     * onPause and on the engineering-mode key, so the category follows the mode each time.
     */
    private void setEngineeringPrefs() {
        if (!TMCoreMediator.getTMConfiguration().isEngineeringMode() || LocalPreferences.getEngineeringModeState()==0) {

            PreferenceGroup engineeringCategory = (PreferenceGroup)findPreference("PREFKEY_ENGINEERING_CATEGORY");
            engineeringCategory.removeAll();
            engineeringCategory.setTitle("");
            engineeringCategory.setLayoutResource(R.layout.elem_settings_category_empty);

            // When the mode is off, a set trigger is reset to 0 together with the reference page;
            // nothing is written when the trigger is already 0.
            if (LocalPreferences.getSpeedtestTrigger()!=0) {
                LocalPreferences.updateSpeedtestTrigger(0);
                LocalPreferences.updateSpeedtestReferencePage(0);
            }
        }
        else {
            PreferenceGroup engineeringCategory = (PreferenceGroup)findPreference("PREFKEY_ENGINEERING_CATEGORY");
            engineeringCategory.setLayoutResource(R.layout.elem_settings_category);


            engineeringCategory.addPreference(this.mSpeedtestInterval);

            engineeringCategory.addPreference(this.mSpeedtestReferencePage);

            engineeringCategory.addPreference(this.mEnableSpeedtest);
            engineeringCategory.addPreference(this.mEnableWebsitetest);
            engineeringCategory.addPreference(this.mEnableVideoTest);
            engineeringCategory.addPreference(this.mEnableManualVideoTest);
            engineeringCategory.addPreference(this.mEnableVideoHQ);
            engineeringCategory.addPreference(this.mVideotestResolution);

            engineeringCategory.setTitle("Engineering");

            updateEngineeringModeSummaries();
        }
    }


    /**
     * The trigger summary is the raw stored number. The reference page index from the preferences
     * file is copied into LocalPreferences when the two differ, and the summary then reads
     * LocalPreferences' value. A parse or resource error is logged and leaves any later summaries
     * in this method unset.
     */
    private void updateEngineeringModeSummaries() {
        mSpeedtestInterval.setSummary("" + LocalPreferences.getSpeedtestTrigger());
        try {
            Resources res = getResources();
            String period[] = res.getStringArray(R.array.st_pages);
            int index = Integer.parseInt(mSharedPrefs.getString("KEY_SPEEDTEST_REFERENCEPAGE", "0"));

            if (LocalPreferences.getSpeedtestReferencePage()!=index) {
                LocalPreferences.updateSpeedtestReferencePage(index);
            }

            mSpeedtestReferencePage.setSummary(period[LocalPreferences.getSpeedtestReferencePage()]);

            // The default "3" applies when the resolution was never set; the value is copied into
            // LocalPreferences when it differs.
            index = Integer.parseInt(mSharedPrefs.getString("PREF_SET_VIDEO_RESOLUTION", "3"));
            if (LocalPreferences.getVideotestResolution()!=index) {
                LocalPreferences.updateVideotestResolution(index);
            }
            period = res.getStringArray(R.array.resolution);
            // Resolution values are 1-based: a stored "3" selects entry 2 of the resolution array.
            mVideotestResolution.setSummary(period[index - 1]);
            

        } catch (NumberFormatException e) {
            LOG.stackTrace(TAG, e);
        } catch (NotFoundException e) {
            LOG.stackTrace(TAG, e);
        }
    }

    /**
     * When friendly-user mode is off (state 0), the authentication box is unchecked, the customer
     * domain is cleared, and both rows are removed from a blanked category. When it is on, both
     * rows are added back. With authentication off, the domain is cleared and the user-name row
     * disabled; with it on, a disabled row is re-enabled and the domain set to the device ID. The
     * device ID is therefore written only on a switch from disabled to enabled, not on every call.
     */
    private void setFriendlyUserPrefs() {

        if (LocalPreferences.getFriendlyUserModeState()==0) {

            if (LocalPreferences.getCustomerEnable()) {
                // Unchecking writes to the preferences file and, while the listener is registered,
                // leads to onSharedPreferenceChanged for PREFKEY_CUSTOMER_ENABLE.
                mAuthentication.setChecked(false);
            }
            if (LocalPreferences.getCustomerDomain().length() !=0) {
                LocalPreferences.updateCustomerDomain("");
            }

            PreferenceGroup friendlyUserCategory = (PreferenceGroup)findPreference("PREFKEY_FRIENDLYUSERMODE_CATEGORY");
            friendlyUserCategory.removePreference(mUserName);
            friendlyUserCategory.removePreference(mAuthentication);
            friendlyUserCategory.setTitle("");
            friendlyUserCategory.setLayoutResource(R.layout.elem_settings_category_empty);

        }
        else {
            PreferenceGroup friendlyUserCategory = (PreferenceGroup)findPreference("PREFKEY_FRIENDLYUSERMODE_CATEGORY");
            friendlyUserCategory.setLayoutResource(R.layout.elem_settings_category);

            friendlyUserCategory.addPreference(this.mUserName);
            friendlyUserCategory.addPreference(this.mAuthentication);



            friendlyUserCategory.setTitle("Friendly User Mode");

            if (!LocalPreferences.getCustomerEnable()) {

                //delete previous user name

                if (LocalPreferences.getCustomerDomain().length()!=0) {
                    LocalPreferences.updateCustomerDomain("");
                }
                updateFriendlyUserModeSummaries();
                mUserName.setEnabled(false);

            } else {
                if (!mUserName.isEnabled()) {
                    mUserName.setEnabled(true);

                    //re-enabled: use the device ID instead of the previous customer name

                    LocalPreferences.updateCustomerDomain(LocalPreferences.getDeviceId());
                }
                updateFriendlyUserModeSummaries();

            }

        }

    }



    /**
     * Shows the stored customer domain, or a single space when the domain is empty.
     */
    private void updateFriendlyUserModeSummaries() {
        try {

            if (LocalPreferences.getCustomerDomain().length()==0) {
                mUserName.setSummary(" ");
            } else {
                mUserName.setSummary(LocalPreferences.getCustomerDomain());
            }
        } catch (NumberFormatException e) {
            LOG.stackTrace(TAG, e);
        } catch (NotFoundException e) {
            LOG.stackTrace(TAG, e);
        }
    }
	
	/**
	 * Refreshes every summary from the stored values before registering the listener, so later
	 * changes update the rows key by key. In the plus configuration it also re-applies the
	 * friendly-user and engineering modes from their stored state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        Resources res = getResources();

        setTrafficSummaries(res);
        setLocationTrafficSummaries();
        setSpeedtestSummaries();
        setGeneralSummaries(res);

        if (TMCoreMediator.getTMConfiguration().isTMPlus() ) {
            setVoiceSummaries(res);
            setSMSSummaries(res);
            setFriendlyUserPrefs();
            setEngineeringPrefs();
        }
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * The plan summary lists each enabled limit as "<minutes> min <period>; ", with the custom
	 * limit using its day count instead. For example, month 100 and custom 50 over 10 days give
	 * "100 min <month>; 50 min 10d; ", and with no limit enabled the summary is empty. The view
	 * row shows the aggregation period name and the timing row the two Takt values joined by "/".
	 */
	private void setVoiceSummaries(Resources res) {
		String strSummary = "";
		
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)){
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
			strSummary += voice_limit + " min" + " " + res.getString(R.string.radioopt_config_aggregation_period_month) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)){
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK",0);
			strSummary += voice_limit + " min" + " " + res.getString(R.string.radioopt_config_aggregation_period_week) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)){
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
			strSummary += voice_limit + " min" + " " + res.getString(R.string.radioopt_config_aggregation_period_day) +  "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)){
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
			strSummary += voice_limit + " min" +  " " + Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0)).toString() + "d; ";
		}

		
		mPlanVoice.setSummary(strSummary);
		
        // The aggregation list stores its index as a string, default "0", which picks the name
        // from the period array.
        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_VOICE_AGGREGATION", "0"));

        mAggregationPeriodVoice.setSummary(period[index]);
        
        strSummary = period[index];

        mViewVoice.setSummary(strSummary);

        mTiming.setSummary(LocalPreferences.getTaktFirst() + "/" + LocalPreferences.getTaktNext());


	}
	
	/**
	 * Same layout as the voice summary, but with no unit and two spaces before the period: a month
	 * limit of 200 gives "200  <month>; ".
	 */
	private void setSMSSummaries(Resources res) {
		String strSummary = "";
		
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false)){
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
			strSummary += SMS_limit + "  " + res.getString(R.string.radioopt_config_aggregation_period_month) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false)){
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK",0);
			strSummary += SMS_limit + "  " + res.getString(R.string.radioopt_config_aggregation_period_week) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false)){
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
			strSummary += SMS_limit + "  " + res.getString(R.string.radioopt_config_aggregation_period_day) +  "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false)){
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
			strSummary += SMS_limit + "  " + Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0)).toString() + "d; ";
		}

		
		mPlanSMS.setSummary(strSummary);
		
        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_SMS_AGGREGATION", "0"));

        mAggregationPeriodSMS.setSummary(period[index]);
        
        strSummary = period[index];
        mViewSMS.setSummary(strSummary);


	}
	
	/**
	 * The plan summary joins each enabled traffic limit, formatted by Tools.getTraffic_Limit, with
	 * its period name, or "<days>d" for the custom limit. The view summary is "<aggregation>;
	 * <sort>; ".
	 */
	private void setTrafficSummaries(Resources res) {
		String strSummary = "";
		
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.radioopt_config_aggregation_period_month) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK",0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.radioopt_config_aggregation_period_week) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.radioopt_config_aggregation_period_day) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0)).toString() + "d; ";
		}
		
		mPlanTraffic.setSummary(strSummary);
		
        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));

        mAggregationPeriod.setSummary(period[index]);
        strSummary = period[index] + "; ";

        period = res.getStringArray(R.array.radioopt_config_sorting);
        // Sort defaults to index 1, not 0, when it was never set; the change handler uses the same
        // default.
        index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "1"));

        mTrafficSort.setSummary(period[index]);

        strSummary += period[index] + "; ";

        mViewTraffic.setSummary(strSummary);

	}
	

	
	/**
	 * Re-applies the engineering and friendly-user modes when leaving the screen, so their stored
	 * values are reset if a mode is off.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            setEngineeringPrefs();
            setFriendlyUserPrefs();
        }
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed only here, so it stays active while the activity is paused or
		// stopped.
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}


	/**
	 * Passes each changed key to every section handler, and each handler decides from the key what
	 * to refresh. The voice, SMS, engineering and friendly-user handlers run only in the plus
	 * configuration, whose fields they use.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

        Resources res = getResources();
        LOG.dd("Settings.OnSharedPreferenceChanged ", key);
        setTrafficSummariesOnSharedPreferenceChanged(key, res);
        setGeneralSummariesOnSharedPreferencesChanged(key, res);
        setSpeedtestSummariesOnSharedPreferenceChanged(key);

        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
            setVoiceSummariesOnSharedPreferenceChanged(key, res);
            setSMSSummariesOnSharedPreferenceChanged(key, res);
            setEngineeringSummariesOnSharedPreferenceChanged(key);
            setFriendlyUserSummariesOnSharedPreferenceChanged(key);
        }
	}



    /**
     * For the voice aggregation key, updates that row's summary and notifies the core mediator.
     * For any key, it then rebuilds the voice plan, view and timing summaries the same way
     * setVoiceSummaries does.
     */
    private void setVoiceSummariesOnSharedPreferenceChanged(String key, Resources res) {

        if (key.equals("PREF_VOICE_AGGREGATION")) {
            String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
            int index = Integer.parseInt(mSharedPrefs.getString("PREF_VOICE_AGGREGATION", "0"));

            mAggregationPeriodVoice.setSummary(period[index]);

            TMCoreMediator.getInstance().onCallChanged();
        }
        String strSummary = "";

        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)){
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
            strSummary += voice_limit + " min" + " " + res.getString(R.string.radioopt_config_aggregation_period_month) + "; ";
        }

        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)){
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK",0);
            strSummary += voice_limit + " min" + " " + res.getString(R.string.radioopt_config_aggregation_period_week) + "; ";
        }

        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)){
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
            strSummary += voice_limit + " min" + " " + res.getString(R.string.radioopt_config_aggregation_period_day) +  "; ";
        }

        if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)){
            long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
            strSummary += voice_limit + " min" + " " + Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0)).toString() + "d; ";
        }


        mPlanVoice.setSummary(strSummary);

        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_VOICE_AGGREGATION", "0"));



        strSummary = period[index];
        mViewVoice.setSummary(strSummary);

        mTiming.setSummary(LocalPreferences.getTaktFirst() + "/" + LocalPreferences.getTaktNext());
    }




    /**
     * For the widget style key, sends an explicit "com.tm.intent.style.update" broadcast to each
     * widget class the configuration lists, then refreshes the general summaries; other keys are
     * ignored.
     */
    private void setGeneralSummariesOnSharedPreferencesChanged(String key, Resources res) {
        if (key.equals("PREFKEY_WIDGET_STYLE")) {

            Class[] Listeners = TMCoreMediator.getTMConfiguration().getWidgetTraffic();
            Intent result;
            for (Class clss : Listeners) {
                result = new Intent(TMCoreMediator.getAppContext(), clss);
                result.setAction("com.tm.intent.style.update");
                TMCoreMediator.getAppContext().sendBroadcast(result);

            }

            setGeneralSummaries(res);
        }
    }

    /**
     * For the SMS aggregation key, updates that row and notifies the core mediator. For any key,
     * it then rebuilds the SMS plan and view summaries in the same format as setSMSSummaries.
     */
    private void setSMSSummariesOnSharedPreferenceChanged(String key, Resources res) {
        if (key.equals("PREF_SMS_AGGREGATION")) {
        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_SMS_AGGREGATION", "0"));

        mAggregationPeriodSMS.setSummary(period[index]);
        TMCoreMediator.getInstance().onSMSChanged();
    }

        String strSummary = "";

        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false)){
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
            strSummary += SMS_limit + " " + " "+ res.getString(R.string.radioopt_config_aggregation_period_month) + "; ";
        }

        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false)){
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK",0);
            strSummary += SMS_limit + " " + " "+  res.getString(R.string.radioopt_config_aggregation_period_week) + "; ";
        }

        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false)){
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
            strSummary += SMS_limit + " " + " " + res.getString(R.string.radioopt_config_aggregation_period_day) +  "; ";
        }

        if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false)){
            long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
            strSummary += SMS_limit + " " + " " + Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0)).toString() + "d; ";
        }


        mPlanSMS.setSummary(strSummary);

        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_SMS_AGGREGATION", "0"));



        strSummary = period[index];
        mViewSMS.setSummary(strSummary);

    }


    /**
     * A change of the authentication checkbox inverts LocalPreferences' customer-enable flag
     * rather than copying the checkbox value. A change of the mode or the checkbox re-runs
     * setFriendlyUserPrefs; a domain change only refreshes the domain summary.
     */
    private void setFriendlyUserSummariesOnSharedPreferenceChanged(String key) {

        if (key.equals("PREFKEY_CUSTOMER_ENABLE")){
            if (!LocalPreferences.getCustomerEnable()) {
                LocalPreferences.updateCustomerEnable(true);
            } else {
                LocalPreferences.updateCustomerEnable(false);
            }
        }

        if (key.equals("KEY_ENABLE_FRIENDLYUSER_MODE") || key.equals("PREFKEY_CUSTOMER_ENABLE")) {
            this.setFriendlyUserPrefs();
        } else if (key.equals("PREFKEY_CUSTOMER_SET_DOMAIN") ) {
            this.updateFriendlyUserModeSummaries();
        }
    }

    /**
     * The engineering-mode key re-applies the whole category; the trigger, reference-page and
     * resolution keys only refresh the summaries.
     */
    private void setEngineeringSummariesOnSharedPreferenceChanged(String key) {


        if (key.equals("KEY_ENABLE_ENGINEERING_MODE")) {

            setEngineeringPrefs();
        }
        else if (key.equals("KEY_SPEEDTEST_TRIGGER") || key.equals("KEY_SPEEDTEST_REFERENCEPAGE") ||
                key.equals("PREF_SET_VIDEO_RESOLUTION")) {

            updateEngineeringModeSummaries();
        }
    }


	/**
	 * The aggregation and sort keys update their row and notify the core mediator, and the home
	 * and work location keys refresh the location summaries. The plan and view summaries are then
	 * rebuilt for every key, including keys of other sections.
	 */
	private void setTrafficSummariesOnSharedPreferenceChanged(String key, Resources res) {
		if(key.equals("PREF_TRAFFIC_AGGREGATION")) {
	        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
	        int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));

	        mAggregationPeriod.setSummary(period[index]);
	        TMCoreMediator.getInstance().onTrafficAggregationChanged();
		} else if (key.equals("PREF_TRAFFIC_SORT")) {
		       String period[] = res.getStringArray(R.array.radioopt_config_sorting);
		        int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "1"));

		        mTrafficSort.setSummary(period[index]);
		        TMCoreMediator.getInstance().onTrafficSortChanged();
		} else if ((key.equals("SET_LOCATION_HOME"))||(key.equals("SET_LOCATION_WORK"))) {
            setLocationTrafficSummaries();
        }
		String strSummary = "";
		
		//limits
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.radioopt_config_aggregation_period_month) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK",0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.radioopt_config_aggregation_period_week) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.radioopt_config_aggregation_period_day) + "; ";
		}
		
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false)){
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
			strSummary += Tools.getTraffic_Limit(traffic_limit) + " " + Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0)).toString() + "d; ";
		}
		

		mPlanTraffic.setSummary(strSummary);
		
        String period[] = res.getStringArray(R.array.radioopt_config_aggregation_period);
        int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));

        strSummary = period[index] + "; ";

        period = res.getStringArray(R.array.radioopt_config_sorting);
        index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "1"));

        strSummary += period[index] + "; ";

        mViewTraffic.setSummary(strSummary);
	}
	
	/**
	 * @param lkey
	 * @return String day-value - summary 
	 */
	static String addDayToSummary(long lkey){

		// Index 0 is Sunday through index 6 Saturday. The loop compares each index with lkey, so 2
		// yields "Tue" and any value outside 0..6 leaves the result null.
		String[] strDayValues = {"Sun","Mo", "Tue", "Wed", "Thu","Fri", "Sat"};
		
		String strValue = null;
		
		for (int i = 0; i< strDayValues.length; i++){
			
			
			if (i == lkey) {

				strValue = strDayValues[i];
				
			}

		}
		
		return strValue;
		
	}
}
