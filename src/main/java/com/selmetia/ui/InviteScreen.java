/*
 * Runs a three-page invite flow in a pager that the user cannot swipe, so pages change only from
 * code: an intro page, the invite page and a result page. The shared next button acts on whichever
 * page is showing. The invite page's sendInvites reports back through onResponse, which moves to
 * the result page and fills in its text. Skipping, a cancel bundle, or next on the result page
 * finish this screen and open TCScreen.
 */
package com.selmetia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmetia.MyNonSwipeableViewPager;
import com.selmetia.R;
import com.selmetia.adapter.ChatPagerAdapter;
import com.selmetia.fragments.InviteFragment;
import com.selmetia.fragments.InviteIntroFragment;
import com.selmetia.fragments.InviteResultFragment;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.listners.BundleCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class InviteScreen extends ActionBarActivity implements
		ApiResponseListener, BundleCallback {

	MyNonSwipeableViewPager viewPager = null;

	/**
	 * Kept so the next button can ask this exact page to send invites; it must be the same
	 * instance that is added to the pager list.
	 */
	InviteFragment inviteFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite);
		getSupportActionBar().hide();

		viewPager = (MyNonSwipeableViewPager) findViewById(R.id.id_invite_vp_Pager);

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		inviteFragment = new InviteFragment();
		fragments.add(new InviteIntroFragment());
		fragments.add(inviteFragment);
		fragments.add(new InviteResultFragment());

		final ChatPagerAdapter adapter = new ChatPagerAdapter(
				getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
	}

	/**
	 * Page 0 advances to page 1, page 1 sends invites with this screen as listener, and page 2
	 * leaves; any other index does nothing.
	 */
	public void onClickNext(View v) {
		int item = viewPager.getCurrentItem();

		switch (item) {
		case 0:
			viewPager.setCurrentItem(1);
			break;
		case 1:
			inviteFragment.sendInvites(this);
			break;
		case 2:
			openTcScreen();
			break;
		}
	}

	private void openTcScreen() {
		finish();
		startActivity(new Intent(getApplicationContext(), TCScreen.class));
	}

	public void onClickInviteSkip(View v) {
		openTcScreen();
	}

	@Override
	public void onResponse(String response) {

		// A reply can arrive after the screen has started closing, and then the views are not
		// updated.
		if (isFinishing())
			return;

		String msg = null;
		// Any body that parses as a JSON object counts as success, whatever it contains: "{}"
		// shows the success text, while a plain word shows the failure text.
		if (isValidJson(response)) {
			msg = getString(R.string.hf_invite_lbl_step3_success);
		} else {
			msg = getString(R.string.hf_invite_lbl_step3_failure);
		}
		viewPager.setCurrentItem(2);
		((TextView) findViewById(R.id.id_invite_tv_Result)).setText(msg);

		Button btInviteFriends = (Button) findViewById(R.id.id_invite_bt_InviteFriends);
		btInviteFriends.setVisibility(View.GONE);
	}

	@Override
	public void onComplete() {

	}

	private boolean isValidJson(String data) {
		boolean isJson = false;
		try {
			new JSONObject(data);
			isJson = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isJson;
	}

	@Override
	public void handleBundle(Bundle args) {
		// Only a "key-action" value of "val-cancel", in any letter case, leaves the screen; other
		// bundles are ignored.
		if (args != null && args.containsKey("key-action")
				&& args.getString("key-action").equalsIgnoreCase("val-cancel")) {
			openTcScreen();
		}
	}
}
