/*
 * Shows one user's profile, chosen by the "user-number" intent extra. Friends in the local
 * database get ProfileFragment in chat mode, and everyone else gets NearbyProfileFragment. Both go
 * into the single frame container through showFragment, and the up arrow in the action bar
 * finishes the screen.
 */
package com.selmetia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.fragments.NearbyProfileFragment;
import com.selmetia.fragments.ProfileFragment;
import com.selmetia.listners.ExecuteListener;
import com.selmetia.model.Post;

public class ProfileScreen extends ActionBarActivity implements ItemActionHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_screen);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		// The screen must be started with extras; the number decides which fragment is shown.
		String number = bundle.getString("user-number");
		
		if(HowfarDatabaseHelper.getInstance(getApplicationContext()).isFriend(number))
			showFragment(ProfileFragment.newInstance(number,"chat"));
		else
		
			showFragment(NearbyProfileFragment.newInstance(number,""));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void showFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace swaps out any fragment already in the container, and commitAllowingStateLoss
		// lets the commit run even after the activity state is saved, accepting that the change
		// may be lost on restore.
		ft.replace(R.id.frame_container, fragment);
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onItemAction(String userNumber) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void bindItem(View view, Post post, ExecuteListener listener) {
		
	}

}
