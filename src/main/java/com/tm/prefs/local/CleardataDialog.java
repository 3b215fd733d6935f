/*
 * Settings preference that shows a confirm dialog built from its own layout; OK wipes the recorded
 * app traces and the stored home and work locations, and Cancel only closes the dialog. The
 * builder's title and buttons are blanked, so the layout's two buttons are the only controls, and
 * their listeners are set each time the dialog view is bound.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

public class CleardataDialog extends DialogPreference {

	public CleardataDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.dialog_settings_clear_data);

	}

	/**
	 * By this point the framework has already put the preference's button texts on the builder, so
	 * setting them to null here removes those default buttons.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindDialogView(View view) {

		Button cancel = (Button) view.findViewById(R.id.info_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		Button ok = (Button) view.findViewById(R.id.info_ok);

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					TMCoreMediator mediator = TMCoreMediator.getInstance();
					if (mediator != null) {
						// The reset runs before the save, so the save writes the already cleared
						// traces; home and work are cleared only when a location mediator exists.
						mediator.resetAppTraces();
						mediator.saveAppTraces();
						LocTrafficMediator loc = mediator
								.getLocTrafficMediator();
						if (loc != null) {
							loc.clearHOME();
							loc.clearWORK();
						}

					}

				} catch (Exception e) {
					LOG.stackTrace("RO.ClearDialog", e);
				}

				// Any exception above is logged and swallowed, so the dialog is closed whether or
				// not the clearing finished.
				Dialog mDialog = getDialog();
				if (mDialog != null) {
					getDialog().dismiss();
				}
			}
		});

		super.onBindDialogView(view);
	}
}
