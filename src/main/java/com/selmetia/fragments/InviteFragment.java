/*
 * Invite screen. It embeds a ContactListFragment in checking mode and feeds the search box into
 * that list's filter. When sendInvites is called, it builds one SMS invite request from the
 * checked rows. The host must implement BundleCallback, and Cancel sends it a bundle with
 * key-action set to val-cancel. The Select-all button is wired to refreshList but made invisible.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.listners.BundleCallback;
import com.selmetia.network.ApiRequests;

public class InviteFragment extends Fragment implements View.OnClickListener {

	BundleCallback listener = null;
	ContactListFragment contactsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frag_invite_step2, null);
		bindViews(rootView);

		// A new list is built on each onCreateView. sendInvites, the search watcher and the
		// select-all button all read contactsFragment, so they act on the list from the latest
		// view.
		contactsFragment = new ContactListFragment();
		Bundle arg = new Bundle();
		// true makes list taps toggle checks, up to ten, instead of opening contacts.
		arg.putBoolean("key-select-all", true);
		contactsFragment.setArguments(arg);
		android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.id_fl_FragmentHolder,
				contactsFragment);
		fragmentTransaction.commit();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement BundleCallback.
		listener = (BundleCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void bindViews(View rootView) {
		Button selectAll = (Button) rootView
				.findViewById(R.id.id_invite_bt_SelectAll);
		selectAll.setVisibility(View.INVISIBLE);
		selectAll.setOnClickListener(this);
		rootView.findViewById(R.id.id_invite_bt_Cancel).setOnClickListener(this);
		EditText filter = (EditText) rootView
				.findViewById(R.id.id_invite_et_Search);
		filter.addTextChangedListener(new SearchTextWatcher(this));
	}


	@Override
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.id_invite_bt_Cancel:
			sendCancelAction();
			break;
			
		case R.id.id_invite_bt_SelectAll:
			contactsFragment.refreshList();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Sends an SMS invite to the checked contacts; the reply goes to the given listener.
	 */
	public void sendInvites(ApiResponseListener responseListener) {
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
		StringBuilder numbers = new StringBuilder();
		// The child list's view must already exist, since its adapter is read here. Unchecked keys
		// stay in the map with false and are skipped. Each checked key is matched on _id through
		// getContactNumbers, and the pieces are joined with commas: two checked keys giving A and
		// B produce A,B.
		for (String id : contactsFragment.adapter.checkedItems.keySet()) {
			if (contactsFragment.adapter.checkedItems.get(id)) {
				if (numbers.length() > 0)
					numbers.append(",");
				numbers.append(db.getContactNumbers(",", "_id", id));
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("api", "inviteviasms");
		bundle.putString("phonenumbers", numbers.toString());
		ApiRequests.sendInviteRequest(getActivity(), bundle, responseListener, true);
	}

	private void sendCancelAction() {
		// With no host callback, the Cancel tap does nothing.
		if(listener != null){
			Bundle bundle = new Bundle();
			bundle.putString("key-action", "val-cancel");
			listener.handleBundle(bundle);
		}
		
	}

}
