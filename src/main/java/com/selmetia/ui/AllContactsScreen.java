/*
 * Activity that only hosts AllContactsFragment in its frame container.
 */
package com.selmetia.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.selmetia.R;
import com.selmetia.fragments.AllContactsFragment;

public class AllContactsScreen extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_contacts);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        AllContactsFragment fr = new AllContactsFragment();
        // replace runs on every onCreate, including recreation after a configuration change, so
        // each run commits a new fragment instance; the class-name tag lets it be found with
        // findFragmentByTag.
        fragmentTransaction.replace(R.id.frame, fr, AllContactsFragment.class.getName());
        fragmentTransaction.commit();
	}
}
