/*
 * Reads the app's own version from the package manager as a string, picking the version code or
 * the version name by an integer selector. Any lookup failure yields an empty string.
 */
package com.selmetia.util;

import android.content.pm.PackageInfo;

import com.selmetia.HowfarApplication;

public class AppInfo {
	
	/**
	 * 392066 selects the version code and 392065 the version name; any other value returns an
	 * empty string without a lookup.
	 */
	public static String getVersion(int type) {
		if (type == 392066) {
			return getVersionCode();
		} else if (type == 392065) {
			return getVersionName();
		}
		return "";
	}
	private static String getVersionName() {
		String version = "";
		try {
			PackageInfo packageInfo = HowfarApplication.appContext.getPackageManager().getPackageInfo(
											HowfarApplication.appContext.getPackageName(), 0);
			version = version + packageInfo.versionName;
		} catch (Exception e) {
			
		}
		return version;
	}
	private static String getVersionCode() {
		String version = "";
		try {
			PackageInfo packageInfo = HowfarApplication.appContext.getPackageManager().getPackageInfo(
											HowfarApplication.appContext.getPackageName(), 0);
			version = version + packageInfo.versionCode;
		} catch (Exception e) {
			
		}
		return version;
	}
}
