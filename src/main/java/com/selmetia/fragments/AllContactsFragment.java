/*
 * Hosts a contact list screen. On attach it sets the action bar title. Its view holds a count text
 * and a frame. On every resume it puts a fresh ContactListFragment in that frame through the child
 * fragment manager, with key-select-all set to false, so taps open a contact instead of checking
 * it. Its options menu replaces the host's items, and its add item starts the AddContact activity.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.ui.AddContact;

public class AllContactsFragment extends Fragment {

    TextView countView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be an ActionBarActivity; any other activity throws
        // ClassCastException here.
        ActionBar actionBar = ((ActionBarActivity)activity).getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(getString(R.string.ttl_all_contacts));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Turning on options-menu participation is what makes onCreateOptionsMenu and
        // onOptionsItemSelected run for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.frag_main_all_contacts, null);
        countView = (TextView)view.findViewById(R.id.id_frag_tv_ContactCount);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a new list fragment, and replace removes the previous one, so the
        // list query runs again, for example after returning from AddContact.
        ContactListFragment contactsFragment = new ContactListFragment();
        Bundle arg = new Bundle();
        // false puts ContactListFragment in open mode: a tap calls openContact instead of toggling
        // a check.
        arg.putBoolean("key-select-all", false);
        contactsFragment.setArguments(arg);
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.id_AllContacts_fl_FragmentHolder, contactsFragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only this
        // fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.allcontacts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id_ab_add_contact){
            startActivity(new Intent(getActivity(), AddContact.class));
            return true;
        }

        // Every other item goes to the default handling, which reports it as not consumed.
        return super.onOptionsItemSelected(item);
    }

}
