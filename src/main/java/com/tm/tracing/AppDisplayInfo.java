/*
 * Holds an app's display name, icon and package name as immutable values. The one-argument
 * constructor leaves the icon and package name null, and AppTraceSummary's getters pass that null
 * through.
 */
package com.tm.tracing;

import android.graphics.drawable.Drawable;

public class AppDisplayInfo {
	
	private final String Name;
	
	private final Drawable Icon;
	
	private final String PackageName;

	
	public AppDisplayInfo(String _name) {
		this(_name, null, null);
	}

	public AppDisplayInfo(String _name, Drawable _icon, String _packageName) {
		Name = _name;
		Icon = _icon;
		PackageName = _packageName;
	}
	
	public String getName() {
		return Name;
	}

	public String getPackageName() {
		return PackageName;
	}
	
	public Drawable getIcon() {
		return Icon;
	}

}
