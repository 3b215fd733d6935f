/*
 * Lets the user pick the speed‑test trigger value with a NumberPicker. onCreateDialogView first
 * fills the picker with the stored value, then onBindDialogView wires the buttons. Cancel just
 * dismisses the dialog. OK checks the value, saves it through LocalPreferences and reschedules the
 * speed‑test alarm through TMMonitor.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.belvelio.android.picker.NumberPicker;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.LOG;
import com.tm.view.R;

public class SetSpeedtestTriggerDialog extends DialogPreference {

	Context _ctx;
	String TAG="RO.SetSpeedtestTriggerDialog";
    SharedPreferences mSharedPrefs; 
    
	
	public SetSpeedtestTriggerDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._ctx = context;
	}
	
	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
	    // Clears the title and passes null button texts, so only the layout's info_ok and
	    // info_cancel buttons act.
	    builder.setTitle("");
	    builder.setPositiveButton(null, null);
	    builder.setNegativeButton(null, null);
	    super.onPrepareDialogBuilder(builder);
	}
	
	
	public void onBindDialogView(View view) {  
	    
		Button cancelBtn = (Button)view.findViewById(R.id.info_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
        });
		
		Button okBtn = (Button)view.findViewById(R.id.info_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					NumberPicker taktFirst_number = (NumberPicker)getDialog().findViewById(R.id.number_picker);
					// Rejects only values from 1 to 4. For example, 3 shows the toast and saves
					// nothing, while 0 or 5 is saved.
					if ((taktFirst_number.getCurrent() >= 1) && (taktFirst_number.getCurrent() < 5) ){
				      
						Toast.makeText(_ctx, "Value have to be bigger than 4 mins ", Toast.LENGTH_LONG).show();
						
					}else{


						LocalPreferences.updateSpeedtestTrigger(taktFirst_number.getCurrent());
						TMMonitor tmm = TMCoreMediator.getInstance().getMonitor();
						// The alarm is rescheduled only after the new value is stored, so it uses
						// that value.
						tmm.setUpAlarmForSpeedtest();
					}
				} catch (Exception e) {
					// Any failure, such as a missing picker, is logged and the dialog is still
					// dismissed.
					LOG.stackTrace(TAG, e);
				}
				// The dialog is closed on every path, including a rejected value; getDialog can
				// return null, hence the check.
				Dialog dialog = getDialog();
				if (dialog != null) getDialog().dismiss();
			}
		});
	}
	
	@Override
    protected View onCreateDialogView() {
		View v = super.onCreateDialogView();
		NumberPicker taktFirst_number = (NumberPicker) v.findViewById(R.id.number_picker);
		// The picker shows the stored trigger before the buttons are bound.
		taktFirst_number.setCurrent(LocalPreferences.getSpeedtestTrigger());
	    return v;
    }
	
}
