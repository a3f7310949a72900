/*
 * A settings menu whose buttons open other screens: the tour with "show-invite" set to false,
 * profile editing, and the contact list for invites, plus an About dialog. While the screen is
 * alive it listens on the local broadcast manager for "kill_yourself", so another part of the app
 * can close it.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.selmetia.R;
import com.selmetia.util.AlertUtil;
import com.selmetia.util.AppInfo;

public class SettingScreen extends ActionBarActivity {
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so only a live screen gets the
	 * broadcast.
	 */
	private BroadcastReceiver finishReceiver = new SettingsFinishReceiver(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		
		getSupportActionBar().setTitle("Settings");
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		// set listener for finishing all activities
		LocalBroadcastManager.getInstance(getApplicationContext()).
		registerReceiver(finishReceiver,new IntentFilter("kill_yourself"));
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		LocalBroadcastManager.getInstance(getApplicationContext()).
		unregisterReceiver(finishReceiver);
	}
	
	public void onClickAbout(View view){
		
		String versionCode = "Version Code = " + AppInfo.getVersion(392066);
		String versionName = "Version Name = " + AppInfo.getVersion(392065);
		
		// The two version lines are shown as separate paragraphs with a blank line between them.
		AlertUtil.showAlert(this,"About",versionCode +"\r\n\r\n" + versionName);
	}
	
	public void onClickTour(View view){
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("show-invite",false);
		
		startActivity(new Intent(getApplicationContext(), TourScreen.class)
		.putExtras(bundle));
		
	}
	
	public void onClickAccount(View view){
		Bundle bundle = new Bundle();
		// The bundle is empty, so EditProfileScreen gets no extras.
		startActivity(new Intent(getApplicationContext(), EditProfileScreen.class)
		.putExtras(bundle));
	}
	
	public void onClickInvite(View view){
		
		Bundle bundle = new Bundle();
		
		startActivity(new Intent(getApplicationContext(), AllContactsScreen.class)
		.putExtras(bundle));
	}

	/**
	 * Tapping this button does nothing.
	 */
	public void onClickChatSettings(View view){
		
	}
}
