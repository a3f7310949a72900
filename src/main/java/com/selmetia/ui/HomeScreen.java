/*
 * Main screen of the app: a navigation drawer, a bottom menu and a content area (frame_container)
 * whose fragments change as the user navigates. Clicks in onClick go to replaceFragment for root
 * screens, which adds no back-stack entry, or to addFragment for stacked screens. Before stacking,
 * the caller pushes the current action bar title onto the static titleStack, and onBackPressed
 * pops it again. onResume rebuilds the drawer's chat-thread rows from the database and registers
 * two broadcast receivers, which onPause removes. The post popup menu stores selectedPost and
 * isUserFlag, which the flag, block and delete actions then read. onBackStackChanged refreshes the
 * feed when a pop returns to it.
 */
package com.selmetia.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.fragments.AllContactsFragment;
import com.selmetia.fragments.ChatHistory;
import com.selmetia.fragments.FavouritesFragment;
import com.selmetia.fragments.FeedFragment;
import com.selmetia.fragments.NearbyFragment;
import com.selmetia.fragments.NearbyProfileFragment;
import com.selmetia.fragments.NotificationsFragment;
import com.selmetia.fragments.ProfileFragment;
import com.selmetia.fragments.SharePostFragment;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.listners.ExecuteListener;
import com.selmetia.listners.LifecycleListener;
import com.selmetia.location.LocationTracker;
import com.selmetia.model.ChatThread;
import com.selmetia.model.Post;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.util.Logger;
import com.selmetia.util.NetworkUtils;
import com.selmetia.util.Prefs;
import com.selmetia.util.TimeFormatter;
import com.selmetia.util.ToastUtil;
import com.selmetia.xmpp.CacheManager;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

/**
 * Acts as its own listener for back-stack changes, popup menu items, view clicks and the
 * fragments' LifecycleListener and ItemActionHandler callbacks. Helper listener classes receive
 * this activity.
 */
public class HomeScreen extends ActionBarActivity implements
        OnBackStackChangedListener, OnMenuItemClickListener, OnClickListener, LifecycleListener, ItemActionHandler {

    /**
     * TAGS
     */

    private String                      profileTag            = ProfileFragment.class.getName();
    /**
     * Each fragment tag is the fragment's fully-qualified class name. This lets onBackStackChanged
     * tell which screen is showing by comparing tags.
     */
    private String                      nearbyProfileTag      = NearbyProfileFragment.class
                                                                      .getName();
    private String                      chatHistoryTag        = ChatHistory.class.getName();
    private String                      favouritesTag         = FavouritesFragment.class.getName();
    private String                      feedTag               = FeedFragment.class.getName();
    private String                      nearbyTag             = NearbyFragment.class.getName();
    private String                      contactsTag           = AllContactsFragment.class.getName();
    private String                      notificationsTag         = NotificationsFragment.class.getName();
    /**
     * Never assigned in this class, so the edit-post fragment is added with a null tag, and
     * equalsIgnoreCase(editPostTag) in onBackStackChanged never matches.
     */
    private String                      editPostTag;

    DrawerLayout                        drawerLayout;
    // Layout fields
    FrameLayout                         navLayout;
    /**
     * Holds one inflated row per recent chat thread; populateChatThreads clears and refills it on
     * every resume.
     */
    private LinearLayout                chatListContainer;
    private ActionBarDrawerToggle       drawerToggle;

    /**
     * Receivers
     */
    private BroadcastReceiver           threadUpdateReceiver  = new ChatThreadsUpdateReceiver(this);
    /**
     * Both receivers are created once with this activity and are registered only between onResume
     * and onPause.
     */
    private BroadcastReceiver           notificationReceiver  = new HomeReceiver(this);

    /**
     * Static, so the stack is shared by every HomeScreen instance and outlives this one. Callers
     * push the current title before each addFragment, and onBackPressed pops one per back step,
     * which keeps the stack in step with the fragment back stack.
     */
    private static ArrayList<String>    titleStack            = new ArrayList<String>();

    /**
     * Selected Post
     */
    Post selectedPost;
    /**
     * selectedPost and postCallback are set in bindItem, so they always refer to the post whose
     * popup menu was opened last.
     */
    ExecuteListener postCallback;
    /**
     * Set by flagUser (true) or flagPost (false) just before showFlagDialog, which reads it to
     * choose the dialog's title and message.
     */
    boolean isUserFlag = true;
    /**
     * One listener instance is shared by all five flag options in the flag dialog.
     */
    private OnClickListener flagOptionClickListener = new FlagClickListener(this);
    /**
     * Holds the flag dialog most recently created by showFlagDialog.
     */
    AlertDialog dialog;
    ApiResponseListener flagResponseListener = new FlagResponseCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        /**
         * Initiate controls
         */
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navLayout = (FrameLayout) findViewById(R.id.nav_layout);
        chatListContainer = (LinearLayout) findViewById(R.id.ll_chatListContainer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        // Links the drawer to the action bar home button; syncState in onPostCreate and
        // onConfigurationChanged keep the toggle's indicator matching the drawer.
        drawerToggle = new HomeDrawerToggle(this, this, drawerLayout,
                R.drawable.ic_drawer, R.drawable.ic_drawer);
        drawerLayout.setDrawerListener(drawerToggle);

        ((TextView) findViewById(R.id.tv_settings)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_profile)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_activities)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_start_chat)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_broadcast)).setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.rlPanelNotifications)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_nav_nearby)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_nav_allcontacts)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_nav_chatHistory)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_menu_opener)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.bm_iv_favourites)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.bm_iv_broadcasts)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.bm_iv_chat_history)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.bm_iv_nearby)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.bm_iv_profile)).setOnClickListener(this);

        // The feed becomes the root screen. Since replace adds no back-stack entry, a back press
        // here reaches showExitDialog.
        replaceFragment(FeedFragment.newInstance(1), feedTag);

        // Registered after the first replace, and that replace adds no back-stack entry anyway.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logInfo("HomeScreen::onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("HomeScreen::onResume");
        // Chat rows, the drawer header and the notification badge are reloaded on each resume, so
        // changes made while this screen was hidden show up.
        populateChatThreads();
        loadUserHeader();
        updateNotificationCount();
        // Must stay paired with the unregister calls in onPause. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        registerReceiver(threadUpdateReceiver, new IntentFilter(
                "hafa_update_chat_threads"));
        registerReceiver(notificationReceiver, new IntentFilter("hafa_update_notifications"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logInfo("HomeScreen::onPause");
        unregisterReceiver(threadUpdateReceiver);
        unregisterReceiver(notificationReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logInfo("HomeScreen::onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logInfo("HomeScreen::onDestroy");
        // Closes the shared cache manager when the home screen is destroyed, then calls
        // startUpdates on the location tracker with 3483.
        CacheManager.getInstance(getApplicationContext()).close();
        LocationTracker.getInstance().startUpdates(3483);
    }

    private void loadUserHeader() {
        ImageView dp = (ImageView) findViewById(R.id.iv_nav_dp);
        // The image URL is the sync server base plus "/hafa/" plus the stored image name. For
        // example, the stored name a.jpg gives base + "/hafa/a.jpg", and an unset preference
        // leaves just base + "/hafa/".
        String userDP = AppConfig.syncServerUrl + "/hafa/" + Prefs.getPref(null, "user-image", "");
        ImageLoader.getInstance().displayImage(userDP, dp);

        String username = Prefs.getPref(null, "username", "");
        ((TextView) findViewById(R.id.tv_nav_name)).setText(username);
    }

    /**
     * Shows the count of stored notifications in the badge, hiding the badge when the count is
     * zero. The null check skips all of this, including the database count, when the badge view is
     * not in the layout.
     */
    final void updateNotificationCount(){
        TextView tv = (TextView) findViewById(R.id.tvPanelNotifCount);
        if(tv!=null){
            int count = HowfarDatabaseHelper.getInstance(getApplicationContext()).countNotifications();
            Logger.logInfo("Notif Count:"+count);
            if(count>0)
            {
                tv.setText(count+"");
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * BACKSTACK CHANGE
     */
    int lastBackStackCount = -1;


    /**
     * BACK PRESSED
     */
    @Override
    public void onBackPressed() {
        Logger.logInfo("HomeScreen::onBackPressed");
        // With no stacked fragments the user is on a root screen, so back asks whether to exit
        // instead of finishing the activity.
        if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showExitDialog();
        } else {
            // Pops the title that was pushed when the fragment now being removed was added. An
            // empty result, from an empty stack, leaves the current title unchanged.
            String title = popTitle();
            if (title.length() > 0) {
                getSupportActionBar().setTitle(title);
            }
            // The superclass pops the fragment back stack, which in turn triggers
            // onBackStackChanged.
            super.onBackPressed();
        }
    }

    /**
     * Re-creates the list if the static field has been cleared, so a push never fails on null.
     */
    public static void addTitle(String title) {
        if (titleStack == null) {
            titleStack = new ArrayList<String>();
        }
        titleStack.add(title);
    }

    /**
     * Returns the most recently pushed title, or "" when the stack is empty. For example, a stack
     * [Home, Feed] returns Feed and leaves [Home].
     */
    public static String popTitle() {
        return titleStack.size() > 0 ? titleStack.remove(titleStack.size() - 1) : "";
    }

    /**
     * MENU FUNCTIONS
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // The drawer toggle handles the home button first; any other item goes to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Reads recent threads from the database into ChatThread objects, then inflates one row per
     * thread into chatListContainer. Each row gets the name, presence icon, unread count, last
     * message, relative time and image, plus a click listener that opens the thread.
     */
    public void populateChatThreads() {
        HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(getApplicationContext());
        Cursor cursor = db.queryRecentThreads();
        ArrayList<ChatThread> chatList = new ArrayList<ChatThread>();
        // moveToFirst returning false means no threads. The cursor is still closed in the else
        // branch when it exists.
        if (cursor != null && cursor.moveToFirst()) {
            String colStr = "";
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                colStr += "||" + cursor.getColumnName(i);
            }
            Logger.logInfo("cols:" + colStr);
            do {
                String chatID = cursor.getString(cursor
                        .getColumnIndex("chatID"));
                String userNames = cursor.getString(cursor
                        .getColumnIndex("user_names"));
                // An empty user_names value falls back to the user_name column; user_images falls
                // back to user_image the same way below.
                if (userNames.length() == 0) {
                    userNames = cursor
                            .getString(cursor
                                    .getColumnIndex("user_name"));
                }
                String userIDs = cursor.getString(cursor
                        .getColumnIndex("user_numbers"));
                String userImages = cursor.getString(cursor
                        .getColumnIndex("user_images"));
                if (userImages.length() == 0) {
                    userImages = cursor
                            .getString(cursor
                                    .getColumnIndex("user_image"));
                }

                String lastMessage = cursor.getString(cursor
                        .getColumnIndex("last_message"));

                String lastUpdate = cursor.getString(cursor
                        .getColumnIndex("updated_time"));
                // Turns the stored update time into a relative display string through
                // TimeFormatter.
                String updatedTime = TimeFormatter.relativeTime(lastUpdate);
                ChatThread chatThread = new ChatThread();
                chatThread.userNumber = userIDs;
                chatThread.userImage = userImages;
                chatThread.threadId = chatID;
                chatThread.lastMessage = lastMessage;
                chatThread.userName = userNames;
                chatThread.updatedTime = updatedTime;
                Logger.logInfo("home populate: " + chatThread.toString());
                chatList.add(chatThread);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            Logger.logInfo("home populate: no threads");
            if (cursor != null)
                cursor.close();
        }
        int msgCount;
        if (chatListContainer != null) {
            // Old rows are removed first so that repeated resumes do not pile up duplicate
            // threads.
            chatListContainer.removeAllViews();
            for (int i = 0; i < chatList.size(); i++) {
                View c = getLayoutInflater().inflate(R.layout.row_chat_thread,
                        null);

                SwipeLayout swipeView = (SwipeLayout) c.findViewById(R.id.swipe);
                // For the timebeing swipe disabled
                swipeView.setSwipeEnabled(false);

                // Unread messages are counted per thread with a separate database query for each
                // row.
                msgCount = db.countUnread(chatList.get(i).threadId);

                TextView user = (TextView) c.findViewById(R.id.tv_nav_chat_name);
                user.setText(chatList.get(i).userName);

                // Check online or offline
                if(db.getFriendPresence(chatList.get(i).userNumber) == 0){
                    // A presence value of 0 shows the offline icon; any other value shows the
                    // online icon.
                    user.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icon_user_status_offline, 0);
                } else {
                    user.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.icon_user_status_online, 0);
                }

                TextView msgCounter = (TextView) c.findViewById(R.id.tv_msgCounter);
                // Rows are freshly inflated, so a nonzero count leaves the counter with its layout
                // visibility and only sets the number.
                if (msgCount == 0) {
                    msgCounter.setVisibility(View.GONE);
                } else {
                    msgCounter.setText(msgCount + "");
                }
                ((TextView) c.findViewById(R.id.tv_nav_chat_lastmessage))
                        .setText(chatList.get(i).lastMessage);
                ((TextView) c.findViewById(R.id.tv_nav_chat_time))
                        .setText(chatList.get(i).updatedTime);
                ImageView userImage = (ImageView) c.findViewById(R.id.id_iv_UserImage);

                String imgUrl = AppConfig.syncServerUrl + "/hafa/" + chatList.get(i).userImage;
                ImageLoader.getInstance().displayImage(imgUrl, userImage);

                // Each row's click opens its own thread through a ChatOpenListener that holds that
                // ChatThread.
                bindThreadClick(c, chatList.get(i));

                chatListContainer.addView(c);
            }
        }
    }

    public void onSettingsClick(View view) {
        drawerLayout.closeDrawers();
        startActivity(new Intent(getApplicationContext(), SettingScreen.class));
    }

    private void openProfile(View view) {
        drawerLayout.closeDrawers();
        // Opens the current user's own profile, looked up by the stored "user-name" preference
        // with null as the default, as a root screen.
        replaceFragment(ProfileFragment.newInstance(
                Prefs.getPref(null, "user-name", null), "home"), profileTag);
    }

    private void openFeed(View view) {
        drawerLayout.closeDrawers();
        replaceFragment(FeedFragment.newInstance(1), feedTag);
    }

    private void openBroadcasts(View view) {
        // Broadcasts reuse FeedFragment with argument 2 instead of the feed's 1 and the same
        // feedTag. It does not close the drawer itself; onClick does that first through
        // setMenuState.
        replaceFragment(FeedFragment.newInstance(2), feedTag);
    }


    @Override
    public void onClick(View v) {
        // Drawer entries and bottom-menu icons share cases. Most of them hide the bottom menu and
        // close the drawer through setMenuState(false, false) before navigating. Nearby, contacts,
        // notifications, feed, broadcasts and profile replace the root, while chat history, start
        // chat and favourites are stacked.
        switch (v.getId()) {

            case R.id.iv_menu_opener:
                toggleMenu(v);
                break;

            case R.id.tv_nav_chatHistory:
            case R.id.bm_iv_chat_history:
                setMenuState(false, false);
                openChatHistory(v);
                break;

            case R.id.tv_broadcast:
            case R.id.bm_iv_broadcasts:
                setMenuState(false, false);
                openBroadcasts(v);
                break;

            case R.id.tv_settings:
                onSettingsClick(v);
                break;

            case R.id.tv_nav_nearby:
            case R.id.bm_iv_nearby:
                setMenuState(false, false);
                replaceFragment(new NearbyFragment(), nearbyTag);
                break;

            case R.id.tv_nav_allcontacts:
                drawerLayout.closeDrawers();
                replaceFragment(new AllContactsFragment(), contactsTag);
                break;

            case R.id.rlPanelNotifications:
                openNotifications(v);
                break;

            case R.id.tv_start_chat:
                setMenuState(false, false);
                openStartChat(v);
                break;

            case R.id.tv_activities:
                setMenuState(false, false);
                openFeed(v);
                break;

            case R.id.tv_profile:
            case R.id.bm_iv_profile:
                setMenuState(false, false);
                openProfile(v);
                break;

            case R.id.bm_iv_favourites:
                setMenuState(false, false);
                openFavourites(v);
                break;
            default:
                break;
        }
    }

    /**
     * drawerState true opens the left drawer and false closes all drawers. menuState shows or
     * hides the bottom menu, and its visibility is only set when it differs from the target.
     */
    private void setMenuState(boolean drawerState, boolean menuState) {
        if (drawerState) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            drawerLayout.closeDrawers();
        }
        RelativeLayout bottomMenu = (RelativeLayout) findViewById(R.id.layout_menu);

        if (menuState && bottomMenu.getVisibility() != View.VISIBLE)
            bottomMenu.setVisibility(View.VISIBLE);
        else if (!menuState && bottomMenu.getVisibility() != View.GONE)
            bottomMenu.setVisibility(View.GONE);
    }

    /**
     * Flips the bottom menu between VISIBLE and GONE, for example when the menu opener icon is
     * tapped.
     */
    private void toggleMenu(final View view) {
        RelativeLayout bottomMenu = (RelativeLayout) findViewById(R.id.layout_menu);

        if (bottomMenu.getVisibility() == View.VISIBLE) {
            bottomMenu.setVisibility(View.GONE);
        } else {
            bottomMenu.setVisibility(View.VISIBLE);
        }

    }

    /**
     * LifecycleListener callback: when scrolling stops, the menu opener is shown again.
     * onScrolling does nothing.
     */
    @Override
    public void onScrollIdle() {
        ( (ImageView) findViewById(R.id.iv_menu_opener) ).setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrolling() {

    }

    private void openStartChat(View view) {
        // Start chat opens the same FavouritesFragment as openFavourites. The current title is
        // pushed first so back can restore it.
        addTitle(getSupportActionBar().getTitle().toString());
        addFragment(new FavouritesFragment(), favouritesTag);
    }

    private void openFavourites(View view) {
        addTitle(getSupportActionBar().getTitle().toString());
        addFragment(new FavouritesFragment(), favouritesTag);
    }

    private void openChatHistory(View view) {
        addTitle(getSupportActionBar().getTitle().toString());
        // Stacks chat history over the current screen after saving the current title.
        addFragment(new ChatHistory(), chatHistoryTag);
    }

    private void openNotifications(View view) {
        drawerLayout.closeDrawers();
        // Notifications replace the root screen, so nothing is pushed onto titleStack.
        replaceFragment(new NotificationsFragment(), notificationsTag);
    }


    /**
     * Adds the fragment on top of the current one and records a back-stack entry, so back removes
     * it. Callers push a title first to keep titleStack in step.
     */
    public void addFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.frame_container, fragment, fragmentTag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Swaps the container's content without a back-stack entry, so back cannot return to the
     * replaced screen.
     */
    public void replaceFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.frame_container, fragment, fragmentTag);
        transaction.commit();
    }

    private void bindThreadClick(View view, ChatThread thread) {
        view.setOnClickListener(new ChatOpenListener(this, thread));
    }

    /**
     * Exit dialog
     */
    private void showExitDialog() {
        // Yes goes to ExitDialogListener and Cancel to DismissDialogListener, each given this
        // activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.hf_ttl_confirm_exit));
        alert.setMessage(getString(R.string.hf_lbl_confirm_exit));

        alert.setPositiveButton(getString(R.string.hf_yes),
                new ExitDialogListener(this));

        alert.setNegativeButton(getString(R.string.hf_lbl_cancel),
                new DismissDialogListener(this));
        alert.create().show();
    }


    /**
     * Handles Item Click actions.
     * Shows the profile of the given user; users who are not contacts
     * (and not the current user) get the nearby profile view.
     * @param userNumber the user's number
     */
    @Override
    public void onItemAction(String userNumber) {
        // The title is pushed before either branch, because both branches stack a fragment with
        // addFragment.
        addTitle(getSupportActionBar().getTitle().toString());
        if(!HowfarDatabaseHelper.getInstance(getApplicationContext()).hasContact(userNumber) &&
                !userNumber.equals(Prefs.getPref(null, "user-name", ""))) {
            addFragment(NearbyProfileFragment.newInstance(userNumber, "0"), nearbyProfileTag);
        } else {
            addFragment(ProfileFragment.newInstance(userNumber, "home"), profileTag);
        }
    }

    /**
     * PopupMenu actions
     * @param view
     * @param item
     * @param callback
     */
    @Override
    public void bindItem(View view, Post item, ExecuteListener callback) {
        // Stores the post and callback for onMenuItemClick and the dialogs. The post's owner,
        // compared case-insensitively with the stored user name, decides the menu: the edit menu
        // for the user's own posts, the block menu for everyone else's.
        selectedPost = item;
        postCallback = callback;
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();

        String user = Prefs.getPref("user-name", "");
        if (item.userNumber.equalsIgnoreCase(user)) {
            inflater.inflate(R.menu.post_edit_popup, popup.getMenu());
        } else {
            inflater.inflate(R.menu.post_block_popup, popup.getMenu());
        }
        popup.show();
        popup.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for every item, including unknown ones, so the popup treats each click as
        // handled.
        int actionId = item.getItemId();
        if(actionId == R.id.id_action_delete_post){

            // Deleting needs network access. It sends a "deletepost" request with the selected
            // post's id, and ReloadResponseCallback handles the reply.
            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtil.showToast(this,
                        getString(R.string.toast_not_connected));
            } else if (selectedPost!=null) {
                Bundle userData = new Bundle();
                userData.putString("api", "deletepost");
                userData.putString("post_id",
                        selectedPost.id + "");
                ApiRequests.sendProfileRequest(this, userData,
                        new ReloadResponseCallback(this), true);
            }

        } else if(actionId == R.id.id_action_edit_post) {
            if (selectedPost!=null) {
               // Editing stacks SharePostFragment with the selected post, pushing the current
               // title first.
               addTitle(getSupportActionBar().getTitle().toString());
               addFragment(SharePostFragment.newInstance(null,
               selectedPost), editPostTag);
            }
        } else if(actionId == R.id.id_action_flag_post) {
            flagPost();
        } else if(actionId == R.id.id_action_flag_user) {
            flagUser();
        } else if(actionId == R.id.id_action_block_user_post) {
            blockUser();
        }
        return true;
    }

    /**
     * flagPost and flagUser differ only in the isUserFlag value they set before showFlagDialog.
     * Both need network access and a selected post.
     */
    private void flagPost() {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(this,
                    getString(R.string.toast_not_connected));
        } else if (selectedPost!=null) {
            isUserFlag = false;
            showFlagDialog();
        }
    }

    private void flagUser() {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(this,
                    getString(R.string.toast_not_connected));
        } else if (selectedPost!=null) {
            isUserFlag = true;
            showFlagDialog();
        }
    }

    private void blockUser() {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(this,
                    getString(R.string.toast_not_connected));
        } else if (selectedPost!=null) {

            // Asks for confirmation; BlockUserListener handles Yes and DismissListener handles
            // Cancel.
            showBlockDialog();
        }
    }

    private void showBlockDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.hf_block_user_post_title));
        alert.setMessage(getString(R.string.hf_block_user_post_content,
                selectedPost.userName));

        alert.setPositiveButton(getString(R.string.hf_yes),
                new BlockUserListener(this));

        alert.setNegativeButton(getString(R.string.hf_cancel),
                new DismissListener(this));
        alert.create().show();
    }

    /**
     * Display dialog box with the flag options:
     * sexual content, abuse, other, spam and violent content
     */
    private void showFlagDialog() {
        // Builds the dialog from a custom layout. isUserFlag picks the title and message, and the
        // user variant includes the post author's name. All five option views share
        // flagOptionClickListener.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout = inflater.inflate(R.layout.dialog_flag_content, null);
        TextView tvTitle = (TextView) layout.findViewById(R.id.idtvFlagTitle);
        if(isUserFlag){
            tvTitle.setText(getString(R.string.hf_flag_user_title));
        } else {
            tvTitle.setText(getString(R.string.hf_flag_post_title));
        }
        TextView tvMsg = (TextView) layout.findViewById(R.id.idtvFlagContent);
        if(isUserFlag) {
            tvMsg.setText(getString(R.string.hf_flag_user_content,
                    selectedPost.userName));
        } else {
            tvMsg.setText(getString(R.string.hf_flag_post_content));
        }
        TextView sexualContent = (TextView) layout.findViewById(R.id.
                idtvSexualContent);
        sexualContent.setOnClickListener(flagOptionClickListener);

        TextView abuseContent = (TextView) layout.findViewById(R.id.
                idtvAbuseContent);
        abuseContent.setOnClickListener(flagOptionClickListener);

        TextView otherContent = (TextView) layout.findViewById(R.id.
                idtvOther);
        otherContent.setOnClickListener(flagOptionClickListener);

        TextView spamContent = (TextView) layout.findViewById(R.id.
                idtvSpam);
        spamContent.setOnClickListener(flagOptionClickListener);

        TextView violentContent = (TextView) layout.findViewById(R.id.
                idtvViolentContent);
        violentContent.setOnClickListener(flagOptionClickListener);

        alert.setView(layout);
        // Kept in the dialog field before being shown.
        dialog = alert.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the request and result codes; no result is acted on here.
        Logger.logInfo("HomeScreen::onActivityResult:" + requestCode + "," + resultCode);
    }

    @Override
    public void onBackStackChanged() {
        Logger.logInfo("onBackStackChanged");
        FragmentManager fm = getSupportFragmentManager();
        if(fm != null)
        {
            int backCount = fm.getBackStackEntryCount();
            // lastBackStackCount starts at -1, so the first change counts as an increase. Only
            // decreases look at which fragment is now showing.
            if(lastBackStackCount < backCount){
                Logger.logInfo("BackStack Increased");
            } else {
                Logger.logInfo("BackStack Decreased");
                Fragment fragment;
                // At depth 0 the root is looked up by feedTag. If another screen has replaced the
                // feed, for example nearby, no fragment is found, so only the count is saved and
                // the method returns.
                if(backCount == 0) {
                    fragment = fm.findFragmentByTag(feedTag);
                    if(fragment==null){
                        lastBackStackCount = backCount;
                        return;
                    }
                }
                else {
                    // the container's last added fragment is the one now on top
                    fragment = fm.findFragmentById(R.id.frame_container);
                }

                // The empty branches match other screens and do nothing; only the feed reacts.
                String tag = fragment.getTag();
                if(tag!=null)
                {
                    if(tag.equalsIgnoreCase(chatHistoryTag)) {

                    } else if(tag.equalsIgnoreCase(favouritesTag)) {

                    } else if(tag.equalsIgnoreCase(nearbyProfileTag)) {

                    } else if(tag.equalsIgnoreCase(profileTag)) {

                    } else if(tag.equalsIgnoreCase(editPostTag)) {

                    } else if(tag.equalsIgnoreCase(feedTag))
                    {
                        // The cast holds because feedTag is only ever used here with FeedFragment
                        // instances.
                        FeedFragment feed = (FeedFragment) fragment;
                        // Returning to the feed shows its first page again from the database.
                        feed.onPageUpdated(0);
                    }
                }
            }
            // Saved on every path, including the early return above, so the next change is
            // compared against this depth.
            lastBackStackCount = backCount;
        }
    }

}
