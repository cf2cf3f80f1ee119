/*
 * Holds one theme package's PackageInfo, package name, label and icon, all set only by the
 * constructor; ExtractTheme matches themes on getPackage.
 */
package com.peldatia.android.ddayreminder.brainpub;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

public class ThemeInfo {
	private PackageInfo pi;
	private String app;
	private CharSequence name;
	private Drawable icon;
	
	public ThemeInfo(PackageInfo pi, String app, CharSequence title, Drawable icon) {
		this.pi = pi;
		this.app = app;
		this.name = title;
		this.icon = icon;
	}
	
	public PackageInfo getPi() {
		return pi;
	}
	
	public String getPackage() {
		return app;
	}
	
	public CharSequence getTitle() {
		return name;
	}
	
	public Drawable getIcon() {
		return icon;
	}

}
