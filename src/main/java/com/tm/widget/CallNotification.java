/*
 * Opens IndoorOutdoorActivity when a traffic warning's type equals TMConstants.NOTIFY_CALL_END;
 * every other type does nothing.
 */
package com.tm.widget;

import android.content.Context;
import android.content.Intent;

import com.tm.debug.IndoorOutdoorActivity;
import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TrafficWarningListener;

public class CallNotification implements TrafficWarningListener {

 
  public CallNotification() {
  }

  @Override
public void onWarning(long total, int type) {
	  // warning type 15: connectivity during a call
	  if (type == TMConstants.NOTIFY_CALL_END) {
		    Context ctx = TMCoreMediator.getAppContext();
            Intent intent = new Intent(ctx, IndoorOutdoorActivity.class);
            // An activity started from the application context rather than from an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);      
	  }
  }
}
