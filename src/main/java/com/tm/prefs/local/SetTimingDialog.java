/*
 * Lets the user set two timing values, taktFirst and taktNext, with two NumberPickers that are
 * filled from LocalPreferences when the view is created. On OK, the pair of picker values is first
 * compared with two pairs from TMMonitor.activateHiddenMode. A match toggles engineering mode or
 * friendly user mode instead of saving. Only a pair that matches neither is stored as the new
 * timing values.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

public class SetTimingDialog extends DialogPreference {

	String TAG="RO.SetTimingDialog";
	Context _ctx;
	
	public SetTimingDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._ctx = context;
	}
	
	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
	    // Clears the title and passes null button texts, so only the layout's own buttons close
	    // the dialog.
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
					NumberPicker taktNext_number = (NumberPicker)getDialog().findViewById(R.id.unit_picker);
					TMCoreMediator.getMonitor();
					// Each mode's pair is elements 0 and 1 of activateHiddenMode(1, mode).
					// Engineering mode is tested first, so it wins if both pairs are equal.
					if ((taktFirst_number.getCurrent() == TMMonitor.activateHiddenMode(1, TMMonitor.ENGINEERINGMODE)[0]) && 
							(taktNext_number.getCurrent() == TMMonitor.activateHiddenMode(1, TMMonitor.ENGINEERINGMODE)[1])){
						// Enables only when the configuration allows engineering mode and the
						// stored state is 0. Any other case writes 0, so with the configuration
						// off the result is always "disabled".
						if ((TMCoreMediator.getTMConfiguration().isEngineeringMode()) && (LocalPreferences.getEngineeringModeState() == 0L)){
					        Toast.makeText(_ctx, "Engineeringmode enabled", Toast.LENGTH_LONG).show();
					        LocalPreferences.updateEngineeringModeState(1);
						}
						else{
					        Toast.makeText(_ctx, "Engineeringmode disabled", Toast.LENGTH_LONG).show();
					        LocalPreferences.updateEngineeringModeState(0);
						}
					}else if ((taktFirst_number.getCurrent() == TMMonitor.activateHiddenMode(1, TMMonitor.FRIENDLYUSERMODE)[0]) && 
							(taktNext_number.getCurrent() == TMMonitor.activateHiddenMode(1,  TMMonitor.FRIENDLYUSERMODE)[1])){
						// Toggles the state: 0 becomes 1, and any other value becomes 0.
						if ((LocalPreferences.getFriendlyUserModeState() == 0L)){
					        Toast.makeText(_ctx, "friendly user mode enabled", Toast.LENGTH_LONG).show();
					        LocalPreferences.updateFriendlyUserModeState(1);
					        
						}else{
					        Toast.makeText(_ctx, "friendly user mode disabled", Toast.LENGTH_LONG).show();
					        LocalPreferences.updateFriendlyUserModeState(0);
						}
					}else {
						// Runs only when neither mode pair matched, so a matching pair is never
						// stored as timing values.
						LocalPreferences.updateTaktFirst(taktFirst_number.getCurrent());
						LocalPreferences.updateTaktNext(taktNext_number.getCurrent());
					}
				} catch (Exception e) {
					LOG.stackTrace(TAG, e);
				}
				Dialog dialog = getDialog();
				// The dialog is closed even after a logged exception; getDialog can return null,
				// hence the check.
				if (dialog != null) getDialog().dismiss();
			}
		});
	}
	
	@Override
    protected View onCreateDialogView() {
		View v = super.onCreateDialogView();
		NumberPicker taktFirst_number = (NumberPicker) v.findViewById(R.id.number_picker);
		NumberPicker taktNext_number = (NumberPicker)v.findViewById(R.id.unit_picker);
		// Both pickers show the stored values before onBindDialogView wires the buttons.
		taktFirst_number.setCurrent(LocalPreferences.getTaktFirst());
		taktNext_number.setCurrent(LocalPreferences.getTaktNext());
	    return v;
    }
	
}
