/*
 * Shows another user's profile and timeline, and lets the viewer message them or send a friend
 * request. onCreateView takes a username and a distance from its arguments. It then shows a cached
 * profile from the local database or requests one, and it always requests the timeline. Profile
 * replies reach onResponse here, and timeline replies reach TimelineListener. Both requests share
 * pendingCount and loading, and the action-bar GIF loader plays until the callbacks bring the
 * count to zero. Messages and friend requests go out through CacheManager chat and presence calls,
 * and friend status is mirrored in the contact table.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.Post;
import com.selmetia.model.UserInfo;
import com.selmetia.model.structUser;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.ui.GifDecoderView;
import com.selmetia.util.Prefs;
import com.selmetia.util.SquareFrameLayout;
import com.selmetia.util.TimeFormatter;
import com.selmetia.util.ToastUtil;
import com.selmetia.xmpp.CacheManager;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyProfileFragment extends Fragment implements View.OnClickListener, ApiResponseListener {
    /**
     * Host activity, captured in onCreateView. This fragment and its helper listeners all use it
     * as their context, so they depend on onCreateView having run.
     */
    FragmentActivity activity;

    /**
     * Package-private so that TimelineListener can render the timeline rows into it.
     */
    LinearLayout postsContainer;
    private TextView aboutView;
    private TextView ageText;
    private TextView likesText;
    private TextView hatesText;
    private TextView distanceText;
    private TextView nameText;
    private ImageView profilePic;
    private TextView statusText;
    private LinearLayout aboutMeContainer;
    private LinearLayout messageContainer;
    /**
     * Only set when the options menu is built by showLoader, and null before that. updateLoader
     * checks for null, so calls made earlier do nothing.
     */
    GifDecoderView loader = null;

    /**
     * Starts true, and each load sets it true again. showLoader reads it, so a menu built in the
     * middle of a load starts the animation at once.
     */
    boolean loading = true;
    // Number of requests still running; the loader stops once it drops to zero
    int pendingCount = 0;
    private String friendUsername = "";
    private LinearLayout friendsContainer;
    private String distance;
    /**
     * Local contact record for friendUsername. Its friendStatus picks the add-friend label and the
     * request path: 1 means a request was sent, 2 is turned into 3, and 0 also triggers a request
     * after a message.
     */
    private structUser friendUser = null;

    /**
     * Both values go into the arguments bundle and are read back in onCreateView. A null, empty or
     * "0" distance hides the distance line.
     */
    public static NearbyProfileFragment newInstance(String friendUsername, String distance) {
        NearbyProfileFragment fragment = new NearbyProfileFragment();
        Bundle args = new Bundle();
        args.putString("friend_username", friendUsername);
        args.putString("distance", distance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and the loader view gets created.
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.frag_nearby_profile, null);
        // Set before the database lookups and the loads below, because all of them use it as their
        // context.
        activity = getActivity();

        postsContainer = (LinearLayout) rootView.findViewById(R.id.ll_posts_container);
        friendsContainer = (LinearLayout) rootView.findViewById(R.id.ll_friends_container);

        friendUsername = getArguments().getString("friend_username");
        distance = getArguments().getString("distance");
        // Looked up before the branch below, because initAddFriendButton reads friendStatus from
        // it.
        friendUser = HowfarDatabaseHelper.getInstance(activity).getContact(friendUsername, false);

        LinearLayout actionsLayout = (LinearLayout) rootView.findViewById(R.id.ll_profile_actions);

        String myName = Prefs.getString(inflater.getContext(), "user-name", null);
        // On the viewer's own profile, the whole action row is hidden and none of the tab or
        // add-friend listeners are bound. The favourites and friends sections are hidden only for
        // other users.
        if (friendUsername.equals(myName)) {
            actionsLayout.setVisibility(View.GONE);
        } else {
            actionsLayout.setVisibility(View.VISIBLE);

            TextView lblAboutMe = (TextView) rootView.findViewById(R.id.tv_AboutMe);
            initAddFriendButton(rootView);

            TextView lblMessage = (TextView) rootView.findViewById(R.id.tv_message);
            lblMessage.setOnClickListener(this);
            lblAboutMe.setOnClickListener(this);

            LinearLayout parentFavFriendsLayout = (LinearLayout) rootView.findViewById(R.id.ll_parent_favs_container);
            parentFavFriendsLayout.setVisibility(View.GONE);

            LinearLayout parentFriendsLayout = (LinearLayout) rootView.findViewById(R.id.ll_parent_friends_container);
            parentFriendsLayout.setVisibility(View.GONE);
        }

        aboutMeContainer = (LinearLayout) rootView.findViewById(R.id.ll_about_me);
        messageContainer = (LinearLayout) rootView.findViewById(R.id.llMessageToStranger);

        Button btnSend = (Button) rootView.findViewById(R.id.btnSendMessageToStranger);
        btnSend.setOnClickListener(this);

        // Must run before showProfile, which writes into these views.
        bindViews(rootView);

        // A cached profile is used only when its userId, which parseProfile fills from the
        // server "id", is not -1. A missing "id" gives 0 from optLong, which still counts as
        // cached.
        profile = HowfarDatabaseHelper.getInstance(activity).getProfile(friendUsername);
        if (profile != null && profile.getUserId() != -1) {
            showProfile();
        } else {
            loadProfile();
        }

        // The timeline is fetched in both cases, so a cached profile still leaves one request
        // pending.
        loadTimeline();

        return rootView;
    }

    /**
     * Counts the request before sending it and starts the loader. onResponse or onComplete counts
     * it back down. Example: on a cache miss, this call plus loadTimeline raise pendingCount to 2,
     * and the loader stops only after both decrements.
     */
    final void loadProfile() {
        Bundle params = new Bundle();

        params.putString("api", "getprofile");
        params.putString("friend_username", friendUsername);

        pendingCount++;
        loading = true;
        updateLoader();
        ApiRequests.sendSessionRequest(activity, params, this, false);
    }

    private void initAddFriendButton(View rootView) {
        TextView lblAddFriend = (TextView) rootView.findViewById(R.id.tv_add_as_friend);
        // A request already sent, status 1, shows the sent label as soon as the screen opens.
        if (friendUser.friendStatus == 1) {
            lblAddFriend.setText("Request sent");
        }
        lblAddFriend.setOnClickListener(this);
    }

    final void loadTimeline() {
        // The viewer's own username comes from prefs, with an empty default, and is sent together
        // with the friend's username.
        String username = Prefs.getString(activity, "user-name", "");
        Bundle params = new Bundle();
        params.putString("api", "gettimeline");
        params.putString("username", username);
        params.putString("username_friend", friendUsername);
        pendingCount++;
        loading = true;
        updateLoader();
        // The reply goes to a separate TimelineListener rather than to this fragment, so this
        // fragment's onResponse only ever handles the profile.
        ApiRequests.sendPostRequest(activity, params, new TimelineListener(this), false);
    }

    /**
     * Static so that TimelineListener can call it. A null array gives an empty list. The opt
     * getters fill missing fields with 0 or an empty string. If any element is not an object,
     * getJSONObject throws and no posts are returned at all.
     */
    static ArrayList<Post> parsePosts(JSONArray posts) throws JSONException {
        ArrayList<Post> results = new ArrayList<Post>();
        if (posts != null) {
            for (int i = 0; i < posts.length(); i++) {
                Post post = new Post();
                JSONObject postObject = posts.getJSONObject(i);
                post.id = postObject.optLong("id");
                post.userId = postObject.optLong("user_id");
                post.text = postObject.optString("post_text");
                post.userNumber = postObject.optString("username");
                post.image = postObject.optString("post_img");
                post.commentCount = postObject.optInt("comment_count");
                post.latitude = postObject.optString("latitude");
                post.longitude = postObject.optString("longititude");
                post.timestamp = postObject.optLong("timestamp");
                post.updateTime = postObject.optLong("updated_time");
                post.userName = postObject.optString("name");
                post.userPic = postObject.optString("picture");
                post.location = postObject.optString("location");
                results.add(post);
            }
        }
        return results;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is an ActionBarActivity; any other host fails on this cast.
        ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Profile");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears what is already in the menu, so only this fragment's menu items are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_nearbyprofile, menu);
        showLoader(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Finds the GIF view inside the menu item's action view and binds tap-to-refresh to it. It
     * then matches the animation to loading, so a menu rebuilt later still shows the current
     * state.
     */
    private void showLoader(Menu menu) {
        MenuItem item = menu.findItem(R.id.id_menu_loader);
        View actionView = MenuItemCompat.getActionView(item);
        if (actionView != null) {
            loader = (GifDecoderView) actionView.findViewById(R.id.ivABLoader);
            bindLoaderClick();
            loader.setReplaceWithRefresh(true);
            if (loader != null && loading) {
                loader.play("preloader.gif");
            } else if (loader != null && !loading) {
                loader.stop();
            }
        }
    }

    /**
     * Starts the animation only when it is not already playing, so a second request does not
     * restart it. It stops the animation once loading is false.
     */
    final void updateLoader() {
        if (loader != null && loading && !loader.isPlaying()) {
            loader.play("preloader.gif");
        } else if (loader != null && !loading) {
            loader.stop();
        }
    }

    private void bindLoaderClick() {
        loader.setOnClickListener(new LoaderClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void bindViews(View rootView) {
        aboutView = (TextView) rootView.findViewById(R.id.tv_about);
        ageText = (TextView) rootView.findViewById(R.id.tv_age);
        likesText = (TextView) rootView.findViewById(R.id.tv_likes);
        hatesText = (TextView) rootView.findViewById(R.id.tv_hates);
        distanceText = (TextView) rootView.findViewById(R.id.tv_distance);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        profilePic = (ImageView) rootView.findViewById(R.id.iv_dp);
        statusText = (TextView) rootView.findViewById(R.id.tv_user_status);
    }

    /**
     * Clears the container and then inflates one row per post, so an empty list leaves the
     * container empty. Every image URL is built as serverUrl + "/app/" + the relative path.
     */
    void renderPosts(ArrayList<Post> posts, LinearLayout container) {
        container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageLoader imageLoader = ImageLoader.getInstance();
        for (int i = 0; i < posts.size(); i++) {
            Post post = posts.get(i);
            View view = inflater.inflate(R.layout.row_post, null);

            SquareFrameLayout vFLPostPic = (SquareFrameLayout) view.findViewById(R.id.fl_postPic);
            ImageView vDP = (ImageView) view.findViewById(R.id.iv_dp);
            ImageView vPostPic = (ImageView) view.findViewById(R.id.iv_postPic);
            TextView vName = (TextView) view.findViewById(R.id.tv_author);
            TextView vTextPost = (TextView) view.findViewById(R.id.tv_caption);
            TextView vTime = (TextView) view.findViewById(R.id.tv_time);
            TextView vContent = (TextView) view.findViewById(R.id.tv_postContent);
            TextView vCommentCount = (TextView) view.findViewById(R.id.tv_CommentCount);

            String imageUrl = AppConfig.serverUrl + "/app/" + post.userPic;
            imageLoader.displayImage(imageUrl, vDP);

            // An empty image, or the literal "null" that optString returns for a JSON null, gives
            // the text-only layout. Any other value shows the picture with the text as its
            // caption.
            if (post.image != null && post.image.length() > 0 && !post.image.equalsIgnoreCase("null")) {
                vPostPic.setVisibility(View.VISIBLE);
                String strPostPicUrl = AppConfig.serverUrl + "/app/" + post.image;
                imageLoader.displayImage(strPostPicUrl, vPostPic);
                vTextPost.setText(post.text);
                vTextPost.setVisibility(View.VISIBLE);
                vContent.setVisibility(View.GONE);
                vFLPostPic.setVisibility(View.VISIBLE);
            } else {
                vFLPostPic.setVisibility(View.GONE);
                vPostPic.setVisibility(View.GONE);
                vContent.setText(post.text);
                vContent.setVisibility(View.VISIBLE);
                vTextPost.setVisibility(View.GONE);
            }

            vName.setText(post.userName);
            vTime.setText(TimeFormatter.shortRelativeTime(post.timestamp));
            // vContent receives the text in both branches; when the post has an image it stays
            // hidden.
            vContent.setText(post.text);
            vCommentCount.setText(post.commentCount + " Comments");

            // Each row gets its own listener holding its post, so a tap opens that post's
            // comments.
            bindCommentClick(vCommentCount, post);

            container.addView(view);
        }
    }

    private void bindCommentClick(TextView vCommentCount, Post post) {
        vCommentCount.setOnClickListener(new CommentClickListener(this, post));
    }

    /**
     * Filled from the cache in onCreateView or from a reply in onResponse. showProfile reads it,
     * so it must be set before that call.
     */
    private UserInfo profile;

    /**
     * Only handles the profile reply; timeline replies go to TimelineListener.
     */
    @Override
    public void onResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            profile = parseProfile(responseObject);

            // The profile is stored before the visibility check, so it is cached even when the
            // screen has already gone. A refresh updates the cached row.
            if (HowfarDatabaseHelper.getInstance(activity).updateProfile(profile) == 0)
                HowfarDatabaseHelper.getInstance(activity).insertProfile(profile);

            // Skips the view update while the fragment is being removed or is not visible.
            if (!isRemoving() && isVisible()) {
                showProfile();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a parse failure too, so a bad reply still lets the loader stop.
        pendingCount--;
        if (pendingCount <= 0) {
            loading = false;
            updateLoader();
        }
    }

    /**
     * Needs bindViews to have run. Example: for distance "2.3456", 234.56 rounds to 235, which
     * gives 2.35 and the text "2.35 km away". A distance that is not a number throws
     * NumberFormatException.
     */
    private void showProfile() {
        aboutView.setText(profile.getAbout());
        ageText.setText(profile.getAge() + "");
        likesText.setText(profile.getLikes());
        hatesText.setText(profile.getHates());
        nameText.setText(profile.getName() + ", " + profile.getAge() + "yrs");
        statusText.setText(profile.getStatus());
        if (distance != null && distance.equals("0") == false &&
                distance.length() != 0) {
            double dis = Double.parseDouble(distance);
            dis = Math.round(dis * 100) / 100.0;
            String distanceName = String.valueOf(dis) + " km away";
            distanceText.setText(distanceName);
        } else {
            distanceText.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(AppConfig.serverUrl + "/app/" + profile.getImage(), profilePic);
    }

    /**
     * The opt getters give 0 or an empty string for missing keys, so a reply without "id" produces
     * userId 0.
     */
    private UserInfo parseProfile(JSONObject profile) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(profile.optLong("id"));
        userInfo.setName(profile.optString("name"));
        userInfo.setAbout(profile.optString("about"));
        userInfo.setImage(profile.optString("img"));
        userInfo.setAge(profile.optInt("age"));
        userInfo.setGender(profile.optInt("gender"));
        userInfo.setLikes(profile.optString("likes"));
        userInfo.setHates(profile.optString("hates"));
        userInfo.setLatitude(profile.optString("latitude"));
        userInfo.setLongitude(profile.optString("longititude"));
        userInfo.setStatus(profile.optString("user_status"));
        // number is taken from the fragment, not the response, so the cached row stays keyed by
        // friendUsername.
        userInfo.number = friendUsername;
        return userInfo;
    }

    /**
     * Uses the same countdown as onResponse; loading clears once the count reaches zero or below.
     */
    @Override
    public void onComplete() {
        pendingCount--;
        if (pendingCount <= 0) {
            loading = false;
            updateLoader();
        }
    }

    /**
     * The About and Message tabs each show their own container and hide the other. The other two
     * ids start the friend request and the message send.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_AboutMe:
                aboutMeContainer.setVisibility(View.VISIBLE);
                messageContainer.setVisibility(View.GONE);

                break;

            case R.id.tv_message:
                messageContainer.setVisibility(View.VISIBLE);
                aboutMeContainer.setVisibility(View.GONE);
                break;

            case R.id.tv_add_as_friend:
                onAddFriendClicked(v);
                break;

            case R.id.btnSendMessageToStranger:
                sendMessage();
                break;
        }
    }

    /**
     * Text that is empty after trimming is ignored. When offline, only a toast is shown and the
     * typed text stays in the box. A successful send clears the box, and it also sends a friend
     * request when friendStatus is 0.
     */
    private void sendMessage() {
        EditText etMessage = (EditText) messageContainer.findViewById(R.id.etMessageToStranger);
        String message = etMessage.getText().toString().trim();
        if (message.length() == 0)
            return;
        // Messages to strangers carry a subscription prefix
        message = "subscription->" + message;

        CacheManager cacheManager = CacheManager.getInstance(activity);

        if (!cacheManager.isConnected()) {
            ToastUtil.showToast(activity, getString(R.string.toast_not_connected));
        } else {
            cacheManager.sendMessage(friendUsername, message, Message.Type.chat);
            if (friendUser.friendStatus == 0)
                sendFriendRequest();
            ToastUtil.showToast(activity, getString(R.string.toast_message_sent));

            etMessage.setText("");
        }
    }

    /**
     * With status 1 the method only shows a toast and returns, so no second request is sent.
     * Otherwise the label changes whatever the result of the insert.
     */
    private void onAddFriendClicked(View v) {
        if (friendUser.friendStatus == 1) {
            ToastUtil.showToast(activity, getString(R.string.toast_request_already_sent));
            return;
        }

        sendFriendRequest();
        ((TextView) v).setText("Request sent");
        ToastUtil.showToast(activity, getString(R.string.toast_request_sent));
    }

    /**
     * With status 2, sends subscribed and then subscribe presences, and sets status 3 both in
     * memory and in the contact row matched by contact_e_number. With any other status, sends
     * subscribe and inserts a new contact row with friend_status 1. The record in memory takes the
     * new row id and status 1 only when the insert returns an id above -1.
     */
    private void sendFriendRequest() {
        HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
        if (friendUser.friendStatus == 2) {
            friendUser.friendStatus = 3;
            CacheManager cacheManager = CacheManager.getInstance();
            cacheManager.sendPresence(friendUsername, Presence.Type.subscribed);
            cacheManager.sendPresence(friendUsername, Presence.Type.subscribe);

            ContentValues values = new ContentValues();
            values.put("friend_status", 3);
            db.updateByColumn("tb_contact_data", values, "contact_e_number", friendUser.number);
        } else {
            CacheManager cacheManager = CacheManager.getInstance();
            cacheManager.sendPresence(friendUsername, Presence.Type.subscribe);
            ContentValues values = new ContentValues();

            values.put("data_contact_id", 0);
            values.put("data_contact_app_user", 1);
            values.put("data_contact_data_id", 0);
            values.put("contact_status", 0);
            values.put("contact_e_number", friendUser.number);
            values.put("contact_number", friendUser.number);
            values.put("friend_presence", friendUser.presence);
            // A null resource is stored as "hafa" rather than null.
            values.put("friend_resource", friendUser.resource == null ? "hafa" : friendUser.resource);
            values.put("friend_status", 1);

            long rowId = db.insertRow("tb_contact_data", values);
            if (rowId > -1) {
                friendUser.id = rowId + "";
                friendUser.friendStatus = 1;
            }
        }
    }
}
