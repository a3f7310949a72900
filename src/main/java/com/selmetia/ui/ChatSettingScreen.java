/*
 * Shows one contact's name, number and status, and offers a block toggle and a direct call. The
 * number comes from the "key-number" extra with any leading "+" removed, and the profile is read
 * from the local database. Toggling writes user_block_status in tb_friend_profiles, tells
 * CacheManager, and sends addfriend or blockuser to the server; ChatScreen reads this block status
 * again when it resumes.
 */
package com.selmetia.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.UserInfo;
import com.selmetia.network.ApiRequests;
import com.selmetia.util.Logger;
import com.selmetia.xmpp.CacheManager;

public class ChatSettingScreen extends ActionBarActivity {

    /**
     * Held without a leading "+"; the "+" is added back for display, dialing and server requests.
     */
    private String contactNumber = "";
    private UserInfo friendProfile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.hf_ttl_chat_settings));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        Bundle args = getIntent().getExtras();
        // The screen needs a contact, so missing extras or a missing key throw.
        if (args == null || !args.containsKey("key-number")) {
            throw new RuntimeException("Needs a user for settings");
        }
        contactNumber = args.getString("key-number");
        if (contactNumber.startsWith("+")) {
            contactNumber = contactNumber.substring(1);
        }

        HowfarDatabaseHelper database = HowfarDatabaseHelper.getInstance();
        friendProfile = database.getProfile(contactNumber);
        Button block = (Button) findViewById(R.id.idbtBlockUnblock);
        // 1 is blocked, any other value is not.
        if (friendProfile.blockStatus == 1) {
            block.setText(getString(R.string.hf_unblock));
        } else {
            block.setText(getString(R.string.hf_block));
        }

        ((TextView) findViewById(R.id.idtvName)).setText(friendProfile
                .getName());
        ((TextView) findViewById(R.id.idtvNumber)).setText("+"
                + contactNumber);
        ((TextView) findViewById(R.id.idtvStatus))
                .setText(friendProfile.status);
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

    /**
     * CacheManager is told first; local state changes and the server request is sent only when
     * exactly one profile row was updated, otherwise the failure is logged and the button keeps
     * its old label.
     */
    public void onClickBlockUnBlock(View view) {
        if (friendProfile.blockStatus == 1) {
            CacheManager.getInstance().setBlocked(this.contactNumber, false);
            ContentValues values = new ContentValues();
            values.put("user_block_status", 0);
            long updated = HowfarDatabaseHelper.getInstance().updateByColumn(
                    "tb_friend_profiles", values, "user_profile_number",
                    this.contactNumber);
            if (updated == 1) {
                friendProfile.blockStatus = 0;
                addFriend(this.contactNumber);
            } else {
                Logger.logInfo("very bad");
            }
        } else {
            CacheManager.getInstance().setBlocked(this.contactNumber, true);
            ContentValues values = new ContentValues();
            values.put("user_block_status", 1);
            long updated = HowfarDatabaseHelper.getInstance().updateByColumn(
                    "tb_friend_profiles", values, "user_profile_number",
                    this.contactNumber);
            if (updated == 1) {
                friendProfile.blockStatus = 1;
                blockUser(this.contactNumber);
            } else {
                Logger.logInfo("very bad");
            }
        }
        Button block = (Button) view;
        if (friendProfile.blockStatus == 1) {
            block.setText(getString(R.string.hf_unblock));
        } else {
            block.setText(getString(R.string.hf_block));
        }
    }

    /**
     * Unblocking sends addfriend with a "+"-prefixed id, e.g. "123" becomes "+123"; no listener is
     * passed, so no reply is handled here.
     */
    private void addFriend(String number) {
        String friendId = number;
        if (!friendId.startsWith("+")) {
            friendId = "+" + friendId;
        }
        Bundle args = new Bundle();
        args.putString("api", "addfriend");
        args.putString("friendid", friendId);
        ApiRequests.sendAuthRequest(getApplicationContext(), args, null, true);
    }

    /**
     * Same request shape as addFriend but with the blockuser api.
     */
    private void blockUser(String number) {
        String friendId = number;
        if (!friendId.startsWith("+")) {
            friendId = "+" + friendId;
        }
        Bundle args = new Bundle();
        args.putString("api", "blockuser");
        args.putString("friendid", friendId);
        ApiRequests
                .sendAuthRequest(getApplicationContext(), args, null, true);
    }

    public void onClickDial(View view) {
        Logger.logInfo("calling:" + contactNumber);
        // ACTION_CALL starts the call directly instead of opening the dialer, which Android allows
        // only with the CALL_PHONE permission.
        Intent dialerIntent = new Intent(Intent.ACTION_CALL);
        dialerIntent.setData(Uri.parse("tel:+" + this.contactNumber));
        startActivity(dialerIntent);
    }
}
