/*
 * Shows an about-style dialog from a preference, built from a custom layout with no title or
 * default buttons. Each time the dialog is bound, its views are filled in. These are an OK button
 * that dismisses it, a version line, a description chosen by whether the configuration is TM Plus,
 * and an email row that cancels the dialog and starts an email.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Tools;
import com.tm.util.Utils;
import com.tm.view.R;

public class InfoDialog extends DialogPreference {
	Context ctx;

	/**
	 * InfoDialog constructor
	 * @param context The context of the application
	 */
	public InfoDialog(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		this.ctx = context;
		setDialogLayoutResource(R.layout.dialog_settings_info);
	}

	/**
	 * Removes the title and the default buttons of the dialog.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// An empty title and null buttons leave the layout's own controls as the only way to close
		// the dialog.
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Binds a new dialog window with current views.
	 */
	@Override
	public void onBindDialogView(View view) {

		Button lOK = (Button) view.findViewById(R.id.info_ok);
		lOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialog lDialog = getDialog();
				// getDialog() returns null when no dialog is showing, so the dismiss is guarded.
				if (lDialog != null)
					getDialog().dismiss();
			}
		});
		
		TextView lTxt = (TextView) view.findViewById(R.id.app_version_long);
		// Only the version view is null-checked here; the description, OK and email views are
		// expected in the layout.
		if (lTxt != null)
			lTxt.setText("version "+ Utils.getVersionName() +  " (vc "+ Utils.getVersionCode() + ")");
		
		//adjust text
		TextView lAppDescrip = (TextView) view.findViewById(R.id.title_info);
		String lDescriptTxt;
		// The description string depends on the TM Plus configuration flag at bind time, so it
		// reflects the setting each time the dialog opens.
		if (TMCoreMediator.getTMConfiguration().isTMPlus())
			lDescriptTxt = ctx.getString(R.string.app_plus_descrip);
		else
			lDescriptTxt = ctx.getString(R.string.app_descrip);
		lAppDescrip.setText(lDescriptTxt);
		
		RelativeLayout lMailTo = (RelativeLayout) view.findViewById(R.id.email);
		
		lMailTo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The dialog is cancelled before the email is started.
				getDialog().cancel();
				Tools.sendEmail(ctx);
			}
		});	
		// The base class is called last, after all listeners and texts are set.
		super.onBindDialogView(view);
	}
}
