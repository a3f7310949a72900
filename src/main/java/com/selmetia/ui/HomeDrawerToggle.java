package com.selmetia.ui;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class HomeDrawerToggle extends ActionBarDrawerToggle {
	final HomeScreen home;

	HomeDrawerToggle(HomeScreen home, Activity activity,
			DrawerLayout drawerLayout, int openResource, int closeResource) {
		super(activity, drawerLayout, openResource, closeResource);
		this.home = home;
	}

	/** Called when a drawer has settled in a completely closed state. */
	@Override
	public void onDrawerClosed(View view) {
		super.onDrawerClosed(view);
		// The menu is rebuilt on both open and close so it matches the drawer state.
		ActivityCompat.invalidateOptionsMenu(home);
		home.getSupportActionBar().show();
	}

	/** Called when a drawer has settled in a completely open state. */
	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		ActivityCompat.invalidateOptionsMenu(home);
		// The action bar is hidden while the drawer is open and shown again once it closes.
		home.getSupportActionBar().hide();
	}
}
