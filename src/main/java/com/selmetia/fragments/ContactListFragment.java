/*
 * Lists phone-book contacts from the local database, sorted by name without case. Each row is
 * joined with its name row and, when one exists, its friend profile. selectAll comes from the
 * key-select-all argument and is read by the adapter and ContactItemClickListener: when set, taps
 * toggle invite checks; otherwise a tap calls openContact. openContact opens a chat for app users
 * and sends an SMS invite for the rest, and onResponse shows the invite reply as a toast.
 * filterContacts swaps a filtered cursor into the adapter, and refreshList has the adapter select
 * all rows.
 */
package com.selmetia.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selmetia.R;
import com.selmetia.adapter.ContactsAdapter;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.ChatThread;
import com.selmetia.network.ApiRequests;
import com.selmetia.ui.ChatScreen;
import com.selmetia.util.Logger;
import com.selmetia.util.ToastUtil;

import org.json.JSONObject;

/**
 * This shows all the contacts in the user's phone.
 */
public class ContactListFragment extends Fragment implements ApiResponseListener {

    /**
     * Stays false when the argument is missing, so the list opens contacts by default.
     */
    boolean selectAll = false;
    ContactsAdapter adapter;
    /**
     * Shared with ContactItemClickListener, which reads the tapped row's columns from it;
     * filterContacts replaces it.
     */
    Cursor cursor = null;
    /**
     * Columns requested from the copied contacts by filterContacts; _id is the number row's own.
     */
    String[] projection = new String[]{
            "*", "tb_contact_data._id AS _id"
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null && arg.containsKey("key-select-all")) {
            selectAll = arg.getBoolean("key-select-all");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_all_contacts, null);

        // data_contact_id!=0 drops number rows not tied to a phone-book contact. The LEFT JOINs
        // keep contacts that have no name or profile row, with null columns for them. The alias
        // gives the adapter an _id taken from the number row.
        String query = "SELECT *, tb_contact_data._id AS _id FROM tb_contact_data LEFT JOIN tb_contact_names"
                + " ON data_contact_id=name_contact_id"
                + " LEFT JOIN tb_friend_profiles ON user_profile_number=contact_e_number where data_contact_id!=0";
        query += " ORDER BY " + "contact_name" + " collate nocase";
        cursor = HowfarDatabaseHelper.getInstance().rawQueryCursor(query);
        cursor.getCount();
        if (cursor != null) {
            // The loop only logs each row's contact_name and user_status.
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                    String user = cursor.getString(cursor.getColumnIndex("user_status"));
                    Logger.logInfo(name + "-" + user);
                } while (cursor.moveToNext());
            }
        }
        ListView listView = (ListView) rootView.findViewById(R.id.id_lv_AllContacts);
        // The same cursor object stays in the cursor field, where ContactItemClickListener reads
        // the tapped row.
        adapter = new ContactsAdapter(getActivity(), cursor, R.layout.view_contact_row, selectAll);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ContactItemClickListener(this));
        return rootView;
    }

    public void refreshList(){
        // adapter.selectAll changes the check state, and notifyDataSetChanged redraws the rows
        // with it.
        adapter.selectAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks every number row that shares the contact's data id. An app user (data_contact_app_user
     * 1) with a stored chat thread gets a ChatScreen opened; an app user with no thread opens
     * nothing. Each other number gets its own SMS invite request, so a contact with two non-user
     * numbers sends two invites.
     */
    void openContact(long dataId) {
        HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
        Cursor cursor = db.queryWith("tb_contact_data", null, "data_contact_data_id=?", new String[]{dataId + ""}, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String eNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));
                if (cursor.getInt(cursor.getColumnIndex("data_contact_app_user")) == 1) {
                    ChatThread chatThread = db.getChatThread(eNumber);
                    Intent chatIntent = new Intent(getActivity(), ChatScreen.class);
                    if (chatThread != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(ChatScreen.extraThreadKey, chatThread);
                        chatIntent.putExtras(bundle);
                        startActivity(chatIntent);
                    }
                } else {
                    sendInviteSms(eNumber, true);
                }
            } while (cursor.moveToNext());
        }
        // This cursor is a local that hides the field, so closing it leaves the list's cursor
        // open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * isSingle is passed through to ApiRequests.sendInviteRequest, and the reply comes back to
     * onResponse on this fragment.
     */
    private void sendInviteSms(String number, boolean isSingle) {
        Bundle bundle = new Bundle();
        bundle.putString("api", "inviteviasms");
        bundle.putString("phonenumbers", number);
        ApiRequests.sendInviteRequest(getActivity(), bundle, this, isSingle);
    }

    @Override
    public void onResponse(String responseBody) {
        // Replies that arrive after the fragment is hidden or detached are dropped, so getString
        // and the toast never run without a host.
        if (!isVisible())
            return;
        try {
            JSONObject obj = new JSONObject(responseBody);
            int success = obj.optInt("success");
            String responseString = "";
            // success 1 shows the app's own sent message. Any other value shows the server's
            // errorDescription, which is empty when absent; a missing success key reads as 0.
            if (success == 1) {
                String message = getString(R.string.hf_invitation_sent);
                ToastUtil.showToast(getActivity(), message);
            } else {
                responseString = obj.optString("errorDescription");
                ToastUtil.showToast(getActivity(), responseString);
            }
        } catch (Exception e) {
            // Unparsable replies are only printed; the user sees nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
    }

    /**
     * @param query is used to search
     */
    public void filterContacts(String query) {
        // Keeps only phone-book numbers, as the list does. A non-empty query also matches a
        // substring of the contact name, e.g. "an" becomes "%an%" and matches "Dana".
        String[] selectionArgs;
        String selection;
        if (query.length() > 0) {
            selectionArgs = new String[2];
            selection = "data_contact_id!=? AND contact_name like ?";
            selectionArgs[0] = "0";
            // The query goes in as a bound argument rather than as SQL text; any % or _ the user
            // types still acts as a LIKE wildcard.
            selectionArgs[1] = "%" + query + "%";
        } else {
            selectionArgs = new String[1];
            selection = "data_contact_id!=?";
            selectionArgs[0] = "0";
        }
        // A detached fragment returns here and the list keeps its cursor.
        if (getActivity() == null)
            return;

        // Uses the same joins and ordering as onCreateView, written as a table expression for
        // queryWith, with projection supplying the _id alias.
        cursor = HowfarDatabaseHelper.getInstance().queryWith("tb_contact_data LEFT JOIN tb_contact_names ON data_contact_id=name_contact_id"
                + " LEFT JOIN tb_friend_profiles ON user_profile_number=contact_e_number", projection, selection, selectionArgs, "contact_name collate nocase");
        // Before onCreateView the adapter is null, and the new cursor only waits in the field.
        if (adapter != null) {
            adapter.changeCursor(cursor);
        }
    }
}
