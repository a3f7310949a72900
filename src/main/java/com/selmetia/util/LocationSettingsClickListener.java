/*
 * Handles the dialog's OK button by closing the dialog and opening the system location settings.
 * The settings screen is started for a result from the fragment, so the fragment gets request code
 * 35012 back in onActivityResult.
 */
package com.selmetia.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;

class LocationSettingsClickListener implements DialogInterface.OnClickListener
{
	private final Fragment fragment;
	
	LocationSettingsClickListener(Fragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog,int which)
	{
		dialog.dismiss();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		fragment.startActivityForResult(intent,35012);
	}
}
