/*
 * Whatever broadcast it receives, calls the mediator's startServiceIfEulaAccepted; the intent's
 * action is not checked.
 */
package com.tm.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TMRebootIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		TMCoreMediator.getInstance().startServiceIfEulaAccepted();
	}
}
