/*
 * Lets the user set starting traffic values for wifi and mobile with a number picker and a unit
 * picker for each. onCreateDialogView reads the monitor's current values and splits each into a
 * scaled number and a unit through Tools. onBindDialogView wires Cancel and OK. OK joins picker
 * number and unit back into one value with Tools.getTraffic_Limit and stores it with
 * setStartTraffic, where false means wifi and true means mobile.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.belvelio.android.picker.NumberPicker;
import com.belvelio.android.picker.UnitPicker;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

public class SetDataDialog extends DialogPreference {
	public final String TAG = "SetDataDialog";
	Context _ctx;
	TMMonitor monitor;

	/**
	 * SetDataDialog constructor
	 * @param context The context of the application
	 */
	public SetDataDialog(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		this._ctx = context;
		// The monitor is fetched once at construction; all later reads and writes in this dialog
		// go to this same instance.
		this.monitor = TMCoreMediator.getMonitor();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Adapts the current view
	 */
	@Override
	public void onBindDialogView(View view) {
		//Cancel
		Button lOK = (Button) view.findViewById(R.id.info_cancel);
		// The same variable is reused for both buttons; each listener is attached before the
		// variable is reassigned.
		lOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		//OK
		lOK = (Button) view.findViewById(R.id.info_ok);
		lOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				try{
					getKey();
											
					//WIFI
					NumberPicker traffic_number_wifi = (NumberPicker) getDialog().findViewById(R.id.number_picker_wifi);
					UnitPicker traffic_unit_wifi = (UnitPicker) getDialog().findViewById(R.id.unit_picker_wifi);
					
					long value = Tools.getTraffic_Limit(traffic_number_wifi.getCurrent(), traffic_unit_wifi.getCurrentUnit());
					
					// false selects the wifi value, matching getStartTraffic(false) in
					// onCreateDialogView.
					monitor.setStartTraffic(value, false);
					
					
					//MOBILE
					NumberPicker traffic_number_mobile = (NumberPicker) getDialog().findViewById(R.id.number_picker_mobile);
					UnitPicker traffic_unit_mobile = (UnitPicker) getDialog().findViewById(R.id.unit_picker_mobile);
									
					value = Tools.getTraffic_Limit(traffic_number_mobile.getCurrent(), traffic_unit_mobile.getCurrentUnit());
						
					monitor.setStartTraffic(value, true);
				
				}catch(Exception e){
					LOG.stackTrace(TAG, e);
				}
				
				Dialog lDialog = getDialog();
				if (lDialog != null) getDialog().dismiss();
			}
		});
		super.onBindDialogView(view);
	}

	@Override
	protected View onCreateDialogView() {
		// The base class inflates the layout; the pickers are filled here, before onBindDialogView
		// wires the buttons.
		View view = super.onCreateDialogView();
						
		//set current Settings
		//WIFI
		NumberPicker traffic_number_wifi = (NumberPicker) view.findViewById(R.id.number_picker_wifi);
		UnitPicker traffic_unit_wifi = (UnitPicker) view.findViewById(R.id.unit_picker_wifi);
		
		//get limit and scale it
		long value = monitor.getStartTraffic(false);
		//set values
		traffic_number_wifi.setCurrent(Tools.getTraffic_Limit_Scaled(value));
		traffic_unit_wifi.setCurrent(Tools.getTraffic_Limit_Unit(value));
		
		//MOBILE
		NumberPicker traffic_number_mobile = (NumberPicker) view.findViewById(R.id.number_picker_mobile);
		UnitPicker traffic_unit_mobile = (UnitPicker) view.findViewById(R.id.unit_picker_mobile);
		
		//get limit and scale it
		value = monitor.getStartTraffic(true);
		//set values
		traffic_number_mobile.setCurrent(Tools.getTraffic_Limit_Scaled(value));
		traffic_unit_mobile.setCurrent(Tools.getTraffic_Limit_Unit(value));
		
		return view;
	}
}
