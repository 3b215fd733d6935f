/*
 * Shows the indoor/outdoor dialog and, when one of its two buttons is tapped, reports the choice
 * to the mediator's call-location interface (true for indoor, false for outdoor) and closes the
 * activity.
 */
package com.tm.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tm.monitoring.TMCoreMediator;
import com.tm.qos.CallLocation;
import com.tm.view.R;

public class IndoorOutdoorActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_call_inout);

		final CallLocation loc = TMCoreMediator.getInstance().getCallLocationInterface();

		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null interface skips the report, but the dialog still closes.
				if (loc != null)
					loc.setUserLoc(true);
				finish();
			}
		};

		final Button btn = (Button) findViewById(R.id.indoor);
		btn.setOnClickListener(l);

		l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loc != null)
					loc.setUserLoc(false);

				finish();
			}
		};

		final Button btn1 = (Button) findViewById(R.id.outdoor);
		btn1.setOnClickListener(l);
	}

}
