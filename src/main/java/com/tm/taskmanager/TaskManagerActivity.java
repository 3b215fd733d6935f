/*
 * Lists the user-app processes running in background or service state and lets the user select and
 * kill them. getItemsThread shows a non-cancelable wait dialog and runs getItems on a new thread.
 * getItems builds and sorts fresh items, then posts UpdateListView to the UI thread, which copies
 * the items into the adapter, dismisses the dialog and shows the available memory. Selection state
 * lives in the items themselves, set by the adapter's check boxes, so killSelectedApps and
 * onclick_delete simply walk m_ItemList. A kill is followed by a full reload instead of removing
 * rows in place.
 */
package com.tm.taskmanager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.gui.Footerbar;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Utils;
import com.tm.view.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskManagerActivity extends ListActivity
{
    private static final String      TAG            = "RO.TaskManager";
    public static final String       APP_START      = "ViewTaskManager.Start";
	private Runnable                 viewItems;
	protected ListView               m_listView;
	/**
	 * Replaced by a new list on each successful getItems run; only the instance created in
	 * onCreate is also the adapter's backing list.
	 */
	protected List<AppProcess_ListItem>  m_ItemList;
	protected AlertDialog            infoDialog;
	/**
	 * Set by getItemsThread and dismissed by UpdateListView once the load finishes.
	 */
	protected AlertDialog            m_ProgressDialog = null;
	/**
	 * Mode values passed to getItemsThread to choose which wait dialog is shown.
	 */
	private int                      DIALOG_OBTAIN_TASKS = 1;
	private int                      DIALOG_KILL_TASKS = 2;
	/**
	 * Counts every process the system reported, not just the listed ones; read only for the
	 * fallback header text.
	 */
	protected int                    iTotalTasks;
	/**
	 * Sums the memory of the listed items only, in kilobytes.
	 */
	protected int                    iTotalMemorykBytes;

	protected AppProcess_ArrayAdapter m_ArrayAdapter;

    /**
     * Clears the selection of all items.
     * 
     * @param view
     *            {@link View}
     */
    public void onclick_delete(View view)
    {
        // Clears only the item flags; the check boxes follow when updateListView redraws the rows.
        if (m_ItemList != null)
        {
            for (AppProcess_ListItem element : m_ItemList)
            {
                element.IsSelected = false;
            }
            updateListView();
        }
    }

    /**
     * Kills the selected apps and reloads the task list.
     * 
     * @param view
     *            {@link View}
     */
    public void onlick_stop(View view)
    {
        // Kills run synchronously on the calling thread before the reload starts, so the reloaded
        // list is read after every kill request has been made.
        killSelectedApps();
        getItemsThread(DIALOG_KILL_TASKS);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_ItemList = new ArrayList<AppProcess_ListItem>();
		setContentView(R.layout.activity_taskmanager);
		Footerbar footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();
		// The adapter shares m_ItemList at this point; later loads swap in a new list whose items
		// UpdateListView copies into the adapter.
		m_ArrayAdapter = new AppProcess_ArrayAdapter(getApplicationContext(), R.layout.lv_item_taskmanager_app_process, m_ItemList);
		setListAdapter(m_ArrayAdapter);
		m_listView = getListView();
		m_listView.setItemsCanFocus(false);
		m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		try
		{
			getItemsThread(DIALOG_OBTAIN_TASKS);
		}
		catch (Exception e)
		{
			LOG.stackTrace(TAG, e);
		}
		
		if(!TMCoreMediator.getTMConfiguration().isTMPlus())
		{
		    //check for complete version
		    Utils utils = new Utils();
		    utils.checkForDialog(this);
		}
	}

	protected void killSelectedApps()
	{
	    if (m_ItemList != null)
        {
            for (AppProcess_ListItem element : m_ItemList)
            {
                if (element.IsSelected)
                {
                    try
                    {
                        // The activity's own process is skipped, and the user gets a toast
                        // instead.
                        if (android.os.Process.myPid() == element.m_rapi.pid)
                        {
                            Toast.makeText(getBaseContext(), "Cannot kill own process.", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            String sPackageName = null;
                            // The package name is resolved in this order: the item's application
                            // info, then the first package the process reports, then the uid's
                            // package when exactly one exists, else the process name. For example,
                            // a uid shared by three packages falls back to the process name.
                            if (element.m_appInfo != null)
                                sPackageName = element.m_appInfo.packageName;
                            else
                            {
                                LOG.ww(TAG, "Task Killer: Could not get package name via ApplicationInfo.");
                                if ((element.m_rapi.pkgList == null) || (element.m_rapi.pkgList.length < 1))
                                {
                                    PackageManager pm = getPackageManager();
                                    int myUid = element.m_rapi.uid;
                                    String[] sPackages = pm.getPackagesForUid(element.m_rapi.uid);
                                    if ((sPackages == null) || (sPackages.length != 1))
                                    {
                                        sPackageName = element.m_rapi.processName;
                                        LOG.ww(TAG, "   => did not get unique package name for uid " + myUid + ", use process name " + sPackageName);
                                    }
                                    else
                                    {
                                        if (sPackages.length == 1)
                                            sPackageName = sPackages[0];
                                    }
                                }
                                else
                                {
                                    sPackageName = element.m_rapi.pkgList[0];
                                }
                            }

                            // An exception for one item is caught below, and the loop continues
                            // with the next selected item.
                            activityManager.killBackgroundProcesses(sPackageName);
                        }
                    }
                    catch (Exception e)
                    {
                        LOG.ii(TAG, "Could not kill " + element.sApplicationLabel);
                    }
                }
            }
        }
	}

	private final Runnable UpdateListView = new Runnable()
	{
		@Override
        public void run()
		{
			// A missing result leaves the adapter contents as they were.
			if (m_ItemList != null)
			{
				m_ArrayAdapter.notifyDataSetChanged();
				for (AppProcess_ListItem elem : m_ArrayAdapter.m_Items)
				{
				    // Detaches the old icons from the views they were drawn in before the adapter
				    // drops those items.
				    if (elem.ApplicationIcon != null)
				        elem.ApplicationIcon.setCallback(null);
				}
				m_ArrayAdapter.clear();
				for (int i = 0; i < m_ItemList.size(); i++)
				{
					m_ArrayAdapter.add(m_ItemList.get(i));
				}
			}
			// Dismisses whichever wait dialog getItemsThread showed, load or kill.
			if (m_ProgressDialog.isShowing())
			{
				m_ProgressDialog.dismiss();
			}
			m_ArrayAdapter.notifyDataSetChanged();

	        TextView tv = (TextView) findViewById(R.id.tv_lv_general_header_left_2);
	        try
	        {
                ActivityManager actvityManager = (ActivityManager)getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
                actvityManager.getMemoryInfo(mInfo);
                // availMem is in bytes; dividing by 0x100000 (1048576) gives whole megabytes, e.g.
                // 1610612736 bytes shows 1536.
                String sMem = "剩余内存: " + Math.round((double) (mInfo.availMem / 0x100000L)) + " MB";
                tv.setText(sMem);
	        }
	        catch (Exception e)
	        {
	            // Fallback text if the memory query fails, e.g. 42 tasks and 307200 kB show "42
	            // Tasks, 300 MB".
	            tv.setText(new StringBuilder().append(iTotalTasks).append(" Tasks, ").append(iTotalMemorykBytes / 1024).append(" MB").toString());
	        }
		}
	};

	protected void updateListView()
	{
		// Lets the loader thread request the refresh while the adapter and views are touched only
		// on the UI thread.
		runOnUiThread(UpdateListView);
	}

	/**
	 * Any other mode value shows no dialog and leaves m_ProgressDialog as it was; UpdateListView
	 * dismisses that dialog if it is still showing.
	 */
	protected void getItemsThread(final int _showProgressDialog)
	{
		// Dialog while obtaining task list
		if (_showProgressDialog == DIALOG_OBTAIN_TASKS)
		{
			AlertDialog.Builder adbFeedback = new AlertDialog.Builder(this);
			adbFeedback.setCancelable(false);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.dialog_task_wait_for_tasks,
							(ViewGroup) findViewById(R.id.layout_root));
			m_ProgressDialog = adbFeedback.create();
			// Zero spacing, so the inflated layout fills the dialog without extra padding.
			m_ProgressDialog.setView(dialogLayout, 0, 0, 0, 0);
			m_ProgressDialog.show();
		}
		else if (_showProgressDialog == DIALOG_KILL_TASKS)
		{
			AlertDialog.Builder adbFeedback = new AlertDialog.Builder(this);
			adbFeedback.setCancelable(false);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.dialog_task_kill, (ViewGroup) findViewById(R.id.layout_root));
			m_ProgressDialog = adbFeedback.create();
			m_ProgressDialog.setView(dialogLayout, 0, 0, 0, 0);
			m_ProgressDialog.show();
		}

		viewItems = new Runnable()
		{
			@Override
            public void run()
			{
				getItems();
			}
		};
		// A new thread for each call keeps the package and memory queries off the UI thread.
		Thread thread = new Thread(null, viewItems, "MagentoBackground");
		thread.start();
	}

	protected void getItems()
	{
		try
		{
			ArrayList<AppProcess_ListItem> newItems = new ArrayList<AppProcess_ListItem>();
			PackageManager pm = getPackageManager();
			ActivityManager actvityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> rapis = actvityManager.getRunningAppProcesses();
			// A null process list throws here and is caught below. m_ItemList is then left
			// unchanged, but the UI update still runs, which dismisses the dialog.
			iTotalTasks = rapis.size();
			iTotalMemorykBytes = 0;
			for (RunningAppProcessInfo rapi : rapis)
			{
				// Null entries are skipped. Uids below 10000, the first Android application uid,
				// belong to system processes and are never listed.
				if (rapi != null)
				{
                    //only show user apps that are in background (== 400) or service (== 300) state
					if ((rapi.uid >= 10000) && 
                        (	((rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) || 
							 ((rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE))))
                       )
					{
						try
						{
							// A failure for one process drops only that item; the loop continues.
							AppProcess_ListItem item = new AppProcess_ListItem(pm, actvityManager, rapi);
							newItems.add(item);
							iTotalMemorykBytes += item.iMemSizekBytes;
						}
						catch (Exception e)
						{
							LOG.stackTrace(TAG, e, "could not create item");					
						}
					}
				}
			}
			Collections.sort(newItems, ComparatorTitle);
			// Assigned only once the list is fully built and sorted, so the UI update reads a
			// complete list.
			m_ItemList = newItems;
		}
		catch (Exception e)
		{
			LOG.stackTrace(TAG, e, "could not get entries");
		}

		updateListView();
	}

	protected static final Comparator<AppProcess_ListItem> ComparatorTitle = new Comparator<AppProcess_ListItem>()
	{
	    // Uses the default locale's collation rules instead of raw char codes, e.g. "apple" sorts
	    // before "Banana", unlike with String.compareTo.
	    private final Collator collator = Collator.getInstance();

		@Override
        public int compare(AppProcess_ListItem _rhs, AppProcess_ListItem _lhs)
		{
			return collator.compare(_rhs.sApplicationLabel, _lhs.sApplicationLabel);
		}
	};

	protected static final Comparator<AppProcess_ListItem> ComparatorSize = new Comparator<AppProcess_ListItem>()
    {
        @Override
        public int compare(AppProcess_ListItem _rhs, AppProcess_ListItem _lhs)
        {
            // Ascending by memory, smallest first.
            return Integer.compare(_rhs.iMemSizekBytes, _lhs.iMemSizekBytes);
        }
    };

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

        // Detaches each icon from its view when the activity goes away.
        for (AppProcess_ListItem elem : m_ItemList)
        {
            if (elem.ApplicationIcon != null)
                elem.ApplicationIcon.setCallback(null);
        }
	}

	/**
	 * Click listener that cancels the dialog given at construction.
	 */
	class CancelDialog_Listener implements View.OnClickListener
	{
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog)
		{
			mDialog = dialog;
		}

		@Override
        public void onClick(View v)
		{
			mDialog.cancel();
		}
	}
}
