/*
 * Shows the per-app traffic summaries in a list where tapping a row toggles that entry. onCreate
 * sets the layout, footer bar and list behaviour and reads the position and toogle extras.
 * onResume then checks for a monitor, refreshes the summaries through TMCoreMediator, builds the
 * adapter and selects the row whose package or display name matches the PKG_NAME extra. When no
 * monitor exists, the monitoring service is started and the activity relaunches itself and
 * finishes.
 */
package com.tm.usage;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tm.gui.Footerbar;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMFeedback;
import com.tm.monitoring.TMMonitor;
import com.tm.tracing.AppTraceSummary;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.List;

public class UsageAppDetailsActivity extends ListActivity{
	
	private static final String TAG = "RO.Monitor";
	
	/** Started status identifier for the application */
	public static String APP_START = "StartViewManageMonitor";
	
	/** Intent extra key for the package or display name to select */
	public final static String PKG_NAME = "PKG_NAME";

	/** ListView array adapter for listing */
	private UsageAppDetails_ArrayAdapter aa;

	protected AlertDialog infoDialog;
	protected AlertDialog mResetDialog;
	/** List view showing the app summaries */
	protected ListView m_listView;
	
	Footerbar footerbar;
	
	private int focus_position;
	
	private boolean btoogle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try 
		{			
			// Initialize current screen
			setContentView(R.layout.activity_usage_app_detail);			
			footerbar = Footerbar.getInstance(this);
			footerbar.addFooterbar();			
			m_listView = getListView();
			m_listView.setTextFilterEnabled(true);
			m_listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
			m_listView.setDividerHeight(0);
			m_listView.setItemsCanFocus(false);			
		    m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		    m_listView.setSelector(getResources().getDrawable(android.R.color.transparent));
		    Intent intent = getIntent();
		    
		    // Index of the entry to open and scroll to; it is used only when the toogle extra is
		    // true, and defaults to 0.
		    focus_position = intent.getIntExtra("position", 0);
		    btoogle = intent.getBooleanExtra("toogle", false);
		    
		    /* Listener for menulist item click: toggles the clicked entry */
			m_listView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View viewClicked, final int position, final long id)
				{
					AppTraceSummary item = (AppTraceSummary) aa.getItem(position);
					item.toogle();
					// Redraws the rows so the toggled entry shows its new state.
					aa.notifyDataSetChanged();
				}
			});  			
		    
		    if(btoogle == true)
		    {		    	    		    	
		    	// Posted to the list's queue so it runs after onCreate returns; the item lookup
		    	// relies on aa, which is only assigned in onResume.
		    	m_listView.post(new Runnable(){
		    		@Override
    	    		public void run() {	    		        	    			
	    		        	m_listView.smoothScrollToPosition(focus_position);		
	    		       	AppTraceSummary item2 = (AppTraceSummary) aa.getItem(focus_position);
	    	    		item2.toogle();
	    	    		aa.notifyDataSetChanged();	  	    
    	    		}	    	   
    	    	});
			}	    		    
		    
		} 
		catch (Exception e) 
		{
			LOG.stackTrace(TAG,e);
		}
	
	}
	
	@Override
	public void onResume()
	{
		try 
		{
			super.onResume();
				
			TMCoreMediator tmCore = TMCoreMediator.getInstance();

			TMMonitor m_monitor = TMCoreMediator.getMonitor();
			
			// Without a monitor, no list is built and aa stays null. The service is started and
			// this activity is launched again in place of this one.
			if (m_monitor == null) 
			{
				// start background monitoring
				tmCore.startServiceIfEulaAccepted();					
				Intent intent = new Intent(this.getApplicationContext(), UsageAppDetailsActivity.this.getClass());
				// The intent is started from the application context rather than an activity,
				// which Android only allows with FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// restart this activity
				try
				{
					this.getApplicationContext().startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					//don't care if not found
				}		
				// Closes this instance so only the relaunched one remains.
				finish();
								
			}
			else
			{				
				// Summaries are updated before being fetched, so the adapter gets the refreshed
				// list.
				tmCore.updateAppTraceSummaries();
				List<AppTraceSummary> summary = tmCore.getAppTraceSummaries();
				TMFeedback tmf = tmCore.getFeedback();

				
			
				aa = new UsageAppDetails_ArrayAdapter(this.getApplicationContext() , R.layout.elem_usage_app_item, summary , tmf);					
				
				setListAdapter(aa);																			
				
				
				Intent startIntent = getIntent();
				String pkgName =  startIntent.getStringExtra(PKG_NAME);
				
				// Scans for the first entry whose package name or display name equals the extra; i
				// stays 0 when no extra is given.
				int i=0;
				if(pkgName != null){
					while(i < summary.size())
					{
						AppTraceSummary entry = summary.get(i);
						String pkgnametmp = entry.getPackageName();
						String nametmp = entry.getDisplayName();				
						if(pkgnametmp != null && pkgnametmp.equals(pkgName))
							break;
						if(nametmp != null && nametmp.equals(pkgName))
							break;
						i++;
					}
				}
			
				// No match leaves i at summary.size(), e.g. 3 for three entries, and an empty list
				// gives 0 >= 0; both cases fall back to the first row.
				if(i>=summary.size())
					i=0;
				
				final int list_position = i;
				// Selection is deferred by 100 ms so it is applied after the newly set adapter has
				// been attached to the list.
				getListView().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setSelection(list_position);                       
                    }
                }, 100);
			}
			
			
		}
		catch (Exception e) 
		{
			LOG.stackTrace(TAG,e);
		}	
			

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LOG.dd(TAG, this.getClass().getSimpleName() + ".onDestroy() ended");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LOG.dd(TAG, this.getClass().getSimpleName() + ".onPause() started");
	}

	
	
	/**
	 * Implements the platform click interface with an empty body; onCreate subclasses it to add
	 * the toggle behaviour.
	 */
	class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(final AdapterView<?> parent, final View viewClicked, final int position,final long id)
		{

		}
	}
}
