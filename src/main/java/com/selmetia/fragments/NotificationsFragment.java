/*
 * Lists stored notifications from the local database and opens a post's comments or a friend
 * request when an item is tapped. Each resume re-queries the cursor. When the database's
 * non-synced number string is longer than two characters, a userinfo request is sent, and its
 * reply is passed to ProfileParser.syncProfiles before the list is re-queried. isRequestInProgress
 * drives the action-bar loader through refreshLoader, and NotificationsLoaderClickListener reruns
 * the reload on tap. Scroll events reach the host through NotificationsScrollListener, and
 * handleBundle lets other code force a reload.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selmetia.R;
import com.selmetia.adapter.NotificationAdapter;
import com.selmetia.network.ApiRequests;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.listners.BundleCallback;
import com.selmetia.listners.LifecycleListener;
import com.selmetia.model.structUser;
import com.selmetia.ui.CommentsActivity;
import com.selmetia.ui.FriendRequestScreen;
import com.selmetia.ui.GifDecoderView;
import com.selmetia.util.Logger;
import com.selmetia.util.ProfileParser;
import com.selmetia.util.ToastUtil;

import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements AdapterView.OnItemClickListener,
        ApiResponseListener, BundleCallback
{
    // SCREEN OBJECTS
    private ListView lvNotifications;
    // /SCREEN OBJECTS

    // ALL LOCAL DECLARATION
    LifecycleListener scrollListener;

    /**
     * Captured in onCreateView and used later for the database helper, the userinfo request and
     * toasts.
     */
    private FragmentActivity activity;

    // ACTION BAR LOADER FIELDS
    GifDecoderView ivABLoader = null;
    /**
     * Starts true, so the loader shows as busy until loadNotifications or a reply clears it.
     */
    boolean isRequestInProgress = true;
    // ACTION BAR LOADER FIELDS - END

    // DB OBJECTS
    Cursor cur_notifications = null;
    // /DB OBJECTS

    // ADAPTERS
    private NotificationAdapter notificationsAdapter = null;
    // /ADAPTERS

    // /ALL LOCAL DECLARATION


    public NotificationsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_notifications, null);
        activity = getActivity();
        setupListView(rootView);
        return rootView;
    }

    /**
     * Method invoked when the Fragment is about to destroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cur_notifications != null && !cur_notifications.isClosed())
            cur_notifications.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("NotificationsFragment::onResume");
        // Reloading on every resume means returning from comments or a friend request shows the
        // current notifications.
        loadNotifications();
    }

    /* ACTION BAR LOADER METHODS - START */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes earlier items so only menu_notifications' items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_notifications, menu);
        setupMenuLoader(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds ivABLoader to the loader action view and applies the current isRequestInProgress,
     * since a request may finish before the menu is built.
     */
    private void setupMenuLoader(Menu menu) {
        MenuItem menuLoaderItem = menu.findItem(R.id.id_menu_loader);
        View loaderMenuView = MenuItemCompat.getActionView(menuLoaderItem);
        if (loaderMenuView != null) {
            ivABLoader = (GifDecoderView) loaderMenuView
                    .findViewById(R.id.ivABLoader);
            setLoaderClickListener();

            ivABLoader.setReplaceWithRefresh(true);
            if (ivABLoader != null && isRequestInProgress)
                ivABLoader.play("preloader.gif");
            else if (ivABLoader != null && !isRequestInProgress)
                ivABLoader.stop();

        }
    }

    /**
     * Plays the loader while isRequestInProgress is set and stops it otherwise; it does nothing
     * until setupMenuLoader has found the view.
     */
    final void refreshLoader() {
        if (ivABLoader != null && isRequestInProgress)
            ivABLoader.play("preloader.gif");
        else if (ivABLoader != null && !isRequestInProgress)
            ivABLoader.stop();
    }

    /* ACTION BAR LOADER METHODS - END */

    private void setLoaderClickListener() {
        ivABLoader.setOnClickListener(new NotificationsLoaderClickListener(this));
    }

    /**
     * Requests the user info of the given phone numbers.
     */
    private void requestUserInfo(String numbers) {
        Bundle b = new Bundle();
        b.putString("api", "userinfo");
        b.putString("phonenumbers", numbers);
        // The reply comes back to this fragment's onResponse or onComplete.
        ApiRequests.sendContactsRequest(activity, b, this, false);
    }

    /**
     * Method Invoked when the Fragment is attached to the parent Activity.
     *
     * @param activity : Parent Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // scrollListener stays null unless the host implements LifecycleListener, and
        // NotificationsScrollListener calls it without a check.
        if (activity != null && activity instanceof LifecycleListener)
            scrollListener = (LifecycleListener) activity;

        ActionBarActivity actionBarActivity = (ActionBarActivity) activity;
        ActionBar acBar = actionBarActivity.getSupportActionBar();
        if (acBar != null) {
            acBar.setTitle("Notifications");
        }

    }

    /**
     * Set up the ListView.
     *
     * @param rootView
     */
    private void setupListView(View rootView) {
        lvNotifications = (ListView) rootView
                .findViewById(R.id.list_notifications);
        lvNotifications.setOnScrollListener(new NotificationsScrollListener(this));
    }

    /**
     * Method to bind notifications cursor with Notification's list with adapter.
     */
    final void loadNotifications() {
        HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(activity);
        // A new adapter is built below, so the previous cursor is no longer read and is closed
        // first.
        if (cur_notifications != null && !cur_notifications.isClosed())
            cur_notifications.close();
        cur_notifications = db.queryNotifications();
        // An empty result only shows a toast; the empty adapter is still set, so the list is
        // cleared.
        if (cur_notifications != null && cur_notifications.getCount() == 0) {
            ToastUtil.showToast(
                    getActivity(),
                    getString(R.string.toast_no_notification_found));
        }
        notificationsAdapter = new NotificationAdapter(this, getActivity(),
                cur_notifications);
        lvNotifications.setAdapter(notificationsAdapter);
        lvNotifications.setOnItemClickListener(this);

        String nonSyncedNumbers = db.getNonSyncedNumbers();
        // A string of two characters or fewer means nothing to sync. The loader is stopped here
        // because no request will stop it.
        if (nonSyncedNumbers.length() > 2) {
            requestUserInfo(nonSyncedNumbers);
        } else {
            isRequestInProgress = false;
            refreshLoader();
        }
    }

    /**
     * Interface method to perform any accessible task related to API response.
     *
     * @param response : Response from the executed HOWFAR API.
     */
    @Override
    public void onResponse(String response) {
        // Responses that arrive after detach, removal or destruction are ignored entirely,
        // including the loader update.
        if (isAdded() && !isRemoving()) {
            try {
                JSONObject jObject = new JSONObject(response);
                // optInt returns 0 when errorCode is absent, so a reply without it is treated as
                // success.
                int resCode = jObject.optInt("errorCode");
                if (resCode == 0) {
                    // Profiles are written before the re-query so the new cursor reflects the
                    // synced data.
                    ProfileParser.syncProfiles(response);

                    HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
                    cur_notifications = db.queryNotifications();
                    // The fresh cursor is swapped into the existing adapter instead of building a
                    // new one.
                    notificationsAdapter.changeCursor(cur_notifications);
                } else {
                    String errorMsg = jObject
                            .optString("errorDescription");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT)
                            .show();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cleared after success, a server error or a parse failure alike.
            isRequestInProgress = false;
            refreshLoader();
        }
    }

    /**
     * Interface method to perform any accessible task when the API execution is completed.
     */
    @Override
    public void onComplete() {
        // Stops the loader without touching the list; unlike onResponse it has no attachment
        // check.
        isRequestInProgress = false;
        refreshLoader();
    }

    @Override
    public void handleBundle(Bundle data) {
        // Only a bundle with key-refresh set to true has an effect. It reloads the list and then
        // sends the hafa_update_notifications broadcast.
        if (!isDetached() && !isRemoving()) {
            if (data != null) {
                if (data.containsKey("key-refresh")
                        && data.getBoolean("key-refresh")) {
                    loadNotifications();
                    getActivity()
                            .sendBroadcast(
                                    new Intent(
                                            "hafa_update_notifications"));
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped item is read as a Cursor row for its notif_id and notif_typ columns.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (cursor != null) {
            String notifId = cursor
                    .getString(cursor
                            .getColumnIndex("notif_id"));
            int type = cursor
                    .getInt(cursor
                            .getColumnIndex("notif_typ"));
            // Type 1 opens CommentsActivity for the post whose id is notif_id. Type 3 looks up the
            // contact stored under notif_id and opens FriendRequestScreen with that contact's id.
            // Other types do nothing.
            if (type == 1) {
                Intent intent = new Intent(getActivity(), CommentsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("key-post-id", notifId);
                bundle.putBoolean("key-open-profile", true);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            } else if (type == 3) {
                structUser user= HowfarDatabaseHelper.getInstance().getContact(notifId, false);
                Logger.logInfo("user:"+user.toString());
                Intent intent = new Intent(getActivity(),
                        FriendRequestScreen.class);

                Bundle bundle = new Bundle();
                bundle.putString("key-user-id",user.id);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }


}
