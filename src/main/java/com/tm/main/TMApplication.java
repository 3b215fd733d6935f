/*
 * Runs once per process, before other components. It copies every prefixed meta-data entry into a
 * new TMConfiguration, then creates and initialises the TMCoreMediator singleton with it and
 * attaches the call and warning notifiers as listeners. If the package info cannot be read, the
 * error is only logged and the core starts with the configuration's defaults.
 */
package com.tm.main;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.widget.CallNotification;
import com.tm.widget.WarningNotification;

/**
 * The start of the app: builds the configuration from the manifest's "tm.core.*" meta-data (the
 * edition is a build value) and creates the core before any activity, service or receiver runs.
 */
public class TMApplication extends Application {

	private static final String TAG = "RO.TMApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		final TMConfiguration config = new TMConfiguration();
		try {
			final ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			final Bundle metaData = ai.metaData;
			if (metaData != null) {
				for (String key : metaData.keySet()) {
					if (key.startsWith(TMConfiguration.KEY_PREFIX)) {
						// Each value is passed as the Object the manifest produced, such as a
						// Boolean, Integer or String, with its type kept.
						config.update(key, metaData.get(key));
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOG.ee(TAG, e.toString());
		}
		final TMCoreMediator core = TMCoreMediator.createInstance(this, config);
		core.init();
		core.addTrafficWarningListener(new CallNotification());
		// A single instance serves both as the traffic warning listener and as the notification
		// listener.
		final WarningNotification warningNotification = new WarningNotification();
		core.addTrafficWarningListener(warningNotification);
		core.addNotificationListener(warningNotification);
	}
}
