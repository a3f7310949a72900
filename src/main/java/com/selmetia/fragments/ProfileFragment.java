/*
 * Shows one user's profile screen: details, wall posts and, on the signed-in user's own profile, a
 * strip of favourite contacts. onCreateView draws a cached profile from the local database right
 * away and starts server requests for the profile (when the cache is missing or incomplete) and
 * for the timeline. Each request raises pendingRequests, and its callback class in this package
 * lowers it again, stopping the action-bar loader at 0. The loading flag and loaderView are shared
 * with those callbacks, and updateLoader does nothing until the menu has created the loader. A
 * post can carry a photo that goes through pick, crop and preview before submitPost sends it.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ExecuteListener;
import com.selmetia.model.ChatThread;
import com.selmetia.model.Post;
import com.selmetia.model.UserInfo;
import com.selmetia.model.structUser;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.EditProfileScreen;
import com.selmetia.ui.GifDecoderView;
import com.selmetia.ui.HomeScreen;
import com.selmetia.ui.ItemActionHandler;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.ImageType;
import com.selmetia.util.Prefs;
import com.selmetia.util.RoundUtil;
import com.selmetia.util.SquareFrameLayout;
import com.selmetia.util.TimeFormatter;
import com.selmetia.util.ToastUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.util.ArrayList;

public class ProfileFragment extends Fragment implements
		View.OnClickListener, ImageChooserListener, ExecuteListener {
	/**
	 * Fields without private are read and written by the callback and listener classes in this
	 * package.
	 */
	EditText messageInput;
	ImageView uploadPreview;
	/**
	 * Kept so onActivityResult can hand the picker its result; reinitPicker rebuilds it when it is
	 * null at that point.
	 */
	private ImageChooserManager imagePicker;
	/**
	 * Action-bar loader animation; null until setupLoaderMenu finds it in the menu, which is why
	 * updateLoader checks for null.
	 */
	GifDecoderView loaderView = null;
	FragmentActivity activity;
	private TextView addPhotoButton = null;
	private LinearLayout aboutMeContainer;
	private LinearLayout favContainer;
	private TextView viewMoreText;
	private TextView aboutText;
	private TextView ageText;
	private TextView likesText;
	private TextView hatesText;
	private TextView nameText;
	private TextView statusText;
	private TextView distanceText;
	private ImageView profilePicture;
	private LinearLayout writeOnWallContainer;
	LinearLayout myFavContainer;
	LinearLayout postsContainer;
	/**
	 * Set when the fragment was opened with from equal to chat; it hides the open-chat row.
	 */
	private boolean fromChat = false;
	/**
	 * Code the picker was started with; reinitPicker reuses it to rebuild the picker.
	 */
	private int requestCode;
	/**
	 * Local path of the image to attach to the next post. pickImage stores what choose() returns,
	 * showSelectedPhoto replaces it with the cropped file, and AddPostCallback resets it to null
	 * after a successful post.
	 */
	String photoPath;
	/**
	 * Profile being shown; it comes from the database cache, from ProfileCallback, or from the
	 * database again after editing.
	 */
	UserInfo profile;
	/**
	 * Whose profile this is; it is compared with the stored user-name preference to tell the
	 * user's own profile from a friend's.
	 */
	String friendUsername;
	/**
	 * Request codes for startActivityForResult. onActivityResult tells results apart by these, so
	 * they must differ from each other and from 291 and 294.
	 */
	private static final int REQUEST_EDIT_PROFILE = 35013;
	private static final int IMAGE_CROP_RES = 35014;
	/**
	 * Whether the loader should animate. It starts true, so a menu built before any reply shows
	 * the animation.
	 */
	boolean loading = true;
	/**
	 * Number of server requests still outstanding; each load method adds 1 and the callbacks
	 * subtract.
	 */
	int pendingRequests = 0;
	/**
	 * The host activity, when it implements ItemActionHandler, set in onAttach; the post click
	 * listeners check it for null.
	 */
	ItemActionHandler profileListener = null;

	/**
	 * from must be non-null because onCreateView calls equals on it; "chat" hides the open-chat row.
	 */
	public static ProfileFragment newInstance(String friendUsername, String from) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString("friend_username", friendUsername);
		args.putString("key-from",  from);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * True once a usable profile has been shown from the cache or saved from the server;
	 * ProfileCallback uses it to choose update over insert.
	 */
	boolean profileLoaded = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Relies on the arguments set by newInstance; both keys are read without a null check on
		// the Bundle.
		friendUsername = getArguments().getString("friend_username");
		String from  =  getArguments().getString("key-from");
		if(from.equals("chat")){
			fromChat = true;
		}
		// Needed for onCreateOptionsMenu to run, which is where the loader view is created.
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_profile, null);
		LinearLayout ll_openChat = (LinearLayout) view.findViewById(R.id.idllOpenChat);
		if(fromChat){
			ll_openChat.setVisibility(View.GONE);
			view.findViewById(R.id.idviewOpenChat).setVisibility(View.GONE);
		}
		activity = getActivity();
		postsContainer = (LinearLayout) view
				.findViewById(R.id.ll_posts_container);
		favContainer = (LinearLayout) view.findViewById(R.id.ll_fav_container);
		LinearLayout ll_profile_actions = (LinearLayout) view
				.findViewById(R.id.ll_profile_actions);
		distanceText = (TextView) view.findViewById(R.id.tv_distance);
		// On the user's own profile, the action row and distance are hidden and the label reads
		// about-me. Otherwise the actions get click handlers and the favourites block is hidden.
		if (friendUsername.equals(Prefs.getString(inflater.getContext(), "user-name", null))) {
			ll_profile_actions.setVisibility(View.GONE);
			distanceText.setVisibility(View.GONE);
			TextView idtvAboutLabel = (TextView)view.findViewById(R.id.idtvAboutLabel);
			idtvAboutLabel.setText(getString(R.string.hf_about_me));
		} else {
			TextView idtvAboutLabel = (TextView)view.findViewById(R.id.idtvAboutLabel);
			idtvAboutLabel.setText(getString(R.string.hf_about));
			distanceText.setVisibility(View.VISIBLE);
			ll_profile_actions.setVisibility(View.VISIBLE);
			TextView writeOnWall = (TextView) view
					.findViewById(R.id.tv_write_on_wall);
			TextView aboutMe = (TextView) view.findViewById(R.id.tv_AboutMe);
			TextView chat = (TextView) view.findViewById(R.id.tv_chat);
			aboutMe.setOnClickListener(this);
			chat.setOnClickListener(this);
			writeOnWall.setOnClickListener(this);
			// hide favourites
			LinearLayout ll_parent_favs_container = (LinearLayout) view.findViewById(R.id.ll_parent_favs_container);
			ll_parent_favs_container.setVisibility(View.GONE);
		}
		// bindViews has to run before renderProfile below, which writes into the views it looks
		// up.
		bindViews(view);
		loading = true;
		// Has no effect while loaderView is still null; setupLoaderMenu applies the flag once the
		// menu exists.
		updateLoader();
		profile = HowfarDatabaseHelper.getInstance(activity).getProfile(
				friendUsername);
		// A cached row whose userId is -1 counts as incomplete, so the server copy is fetched
		// instead.
		if(profile!=null && profile.getUserId()!=-1){
			profileLoaded = true;
			renderProfile();
		}else{
			profileLoaded = false;
			loadProfile();
		}
		// The timeline is fetched every time, whether or not the profile came from the cache.
		loadTimeline();
		return view;
	}

	/**
	 * users is the string from getNonSyncedNumbers, sent as phonenumbers; FetchUserInfoCallback
	 * counts the request down again.
	 */
	private void loadUserInfo(String users) {
		Bundle params = new Bundle();
		params.putString("api", "userinfo");
		params.putString("phonenumbers", users);
		ApiRequests.sendContactsRequest(activity, params,
				new FetchUserInfoCallback(this), false);
		pendingRequests++;
		loading = true;
		updateLoader();
	}

	/**
	 * Package-visible so AddPostCallback, the loader refresh and execute can reload the posts.
	 */
	final void loadTimeline() {
		Bundle params = new Bundle();
		params.putString("api", "gettimeline");
		params.putString("username_friend", friendUsername);
		ApiRequests.sendPostRequest(activity, params,
				new TimelineCallback(this), false);
		pendingRequests++;
		loading = true;
		updateLoader();
	}

	/**
	 * Package-visible for the loader refresh; ProfileCallback handles the reply.
	 */
	final void loadProfile() {
		Bundle params = new Bundle();
		params.putString("api", "getprofile");
		// The username is sent with a leading plus sign; for 12345 the server receives +12345.
		params.putString("friend_username", "+" + friendUsername);
		ApiRequests.sendSessionRequest(activity, params,
				new ProfileCallback(this), false);
		pendingRequests++;
		loading = true;
		updateLoader();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The host is cast to ActionBarActivity without a check, so it has to be one.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			ActionBar actionBar = ((ActionBarActivity) activity)
					.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle("Profile");
			}
			if (activity instanceof ItemActionHandler) {
				profileListener = (ItemActionHandler) activity;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops every existing item first, so only the inflated profile menu remains.
		menu.clear();
		if (friendUsername.equals(Prefs.getString("user-name", null))) {
			inflater.inflate(R.menu.menu_myprofile, menu);
		} else {
			inflater.inflate(R.menu.menu_friendprofile, menu);
		}
		// setupLoaderMenu looks up id_menu_loader in whichever menu was just inflated.
		setupLoaderMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Takes the loader view from the action bar and applies the current loading flag, because
	 * replies may have arrived before the menu existed.
	 */
	private void setupLoaderMenu(Menu menu) {
		View view = MenuItemCompat.getActionView(menu
				.findItem(R.id.id_menu_loader));
		if (view != null) {
			loaderView = (GifDecoderView) view.findViewById(R.id.ivABLoader);
			bindLoaderClick();
			loaderView.setReplaceWithRefresh(true);
			if (loaderView != null) {
				if (loading)
					loaderView.play("preloader.gif");
				else {
					loaderView.stop();
				}
			}
		}
	}

	/**
	 * Called after loading changes, here and in the callbacks; it does nothing until the menu has
	 * created loaderView.
	 */
	final void updateLoader() {
		if (loaderView != null) {
			if (loading)
				loaderView.play("preloader.gif");
			else {
				loaderView.stop();
			}
		}
	}

	private void bindLoaderClick() {
		loaderView.setOnClickListener(new ProfileLoaderClickListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_edit_profile:
			// The result comes back in onActivityResult under REQUEST_EDIT_PROFILE, which reads
			// the profile from the database again.
			startActivityForResult(
					new Intent(activity, EditProfileScreen.class),
					REQUEST_EDIT_PROFILE);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindViews(View view) {
		aboutMeContainer = (LinearLayout) view
				.findViewById(R.id.ll_about_me);
		writeOnWallContainer = (LinearLayout) view
				.findViewById(R.id.ll_write_on_wall);
		aboutText = (TextView) view.findViewById(R.id.tv_about);
		ageText = (TextView) view.findViewById(R.id.tv_age);
		likesText = (TextView) view.findViewById(R.id.tv_likes);
		hatesText = (TextView) view.findViewById(R.id.tv_hates);
		nameText = (TextView) view.findViewById(R.id.tv_name);
		statusText = (TextView) view.findViewById(R.id.tv_status);
		profilePicture = (ImageView) view.findViewById(R.id.iv_dp);
		addPhotoButton = (TextView) view.findViewById(R.id.tv_add_photo);
		addPhotoButton.setOnClickListener(this);
		uploadPreview = (ImageView) view.findViewById(R.id.iv_pic_to_upload);
		uploadPreview.setOnClickListener(this);
		messageInput = (EditText) view.findViewById(R.id.et_message);
		viewMoreText = (TextView) view.findViewById(R.id.tv_tap_to_view_more);
		Button btn_post = (Button) view.findViewById(R.id.btn_post);
		btn_post.setOnClickListener(this);
		// Only the user's own profile loads favourites and asks the server about contacts not yet
		// synced.
		if (friendUsername.equals(Prefs.getString(view.getContext(), "user-name", null))) {
			myFavContainer = (LinearLayout) view
					.findViewById(R.id.ll_fav_container);
			showCachedFavourites();
			HowfarDatabaseHelper databaseHelper = HowfarDatabaseHelper
					.getInstance();
			String nonSyncedUsers = databaseHelper.getNonSyncedNumbers();
			// Strings of two characters or fewer count as having no numbers to sync.
			if (nonSyncedUsers.length() > 2) {
				loadUserInfo(nonSyncedUsers);
			}
		}
	}

	/**
	 * Reads contact users from the database and redraws the strip; FetchUserInfoCallback calls it
	 * again after syncing.
	 */
	final void showCachedFavourites() {
		ArrayList<structUser> favs =  HowfarDatabaseHelper.getInstance()
				.getContactUsers();
		renderFavourites(favs);
	}

	/**
	 * Rebuilds container from scratch: all existing rows are removed, then one row_post view is
	 * added per post, in list order.
	 */
	void renderPosts(ArrayList<Post> posts, LinearLayout container) {
		container.removeAllViews();
		LayoutInflater inflater = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		ImageLoader imageLoader = ImageLoader.getInstance();
		for (int i = 0; i < posts.size(); i++) {
			Post post = posts.get(i);
			View view = inflater.inflate(R.layout.row_post, null);
			SquareFrameLayout fl_postPic = (SquareFrameLayout) view
					.findViewById(R.id.fl_postPic);
			ImageView authorDp = (ImageView) view.findViewById(R.id.iv_dp);
			View.OnClickListener authorDpClick = new PostAuthorClickListener(this, post);
			authorDp.setOnClickListener(authorDpClick);
			ImageView postPic = (ImageView) view.findViewById(R.id.iv_postPic);
			ImageView moreOptions = (ImageView) view
					.findViewById(R.id.ivPostMoreOptions);
			String currentUserName = Prefs.getString(getActivity(), "user-name", "");
			// Only the signed-in user's own posts get the more-options icon.
			if (post.userNumber.equals(currentUserName)) {
				moreOptions.setVisibility(View.VISIBLE);
				moreOptions.setOnClickListener(new PostMoreOptionsListener(
						this, post));
			} else {
				moreOptions.setVisibility(View.GONE);
			}
			TextView authorName = (TextView) view.findViewById(R.id.tv_author);
			TextView postSmallText = (TextView) view
					.findViewById(R.id.tv_caption);
			TextView time = (TextView) view.findViewById(R.id.tv_time);
			TextView postLargeText = (TextView) view
					.findViewById(R.id.tv_postContent);
			TextView commentCount = (TextView) view
					.findViewById(R.id.tv_CommentCount);
			// Image names from the server become URLs under /files/ on AppConfig.serverUrl; a name
			// a.jpg gives serverUrl/files/a.jpg.
			String dpUrl = AppConfig.serverUrl + "/files/" + post.userPic;
			imageLoader.displayImage(dpUrl, authorDp);
			// A post has a picture only when image is non-null, non-empty and not the literal text
			// null. Then the text goes in the small caption, otherwise in the large text field.
			if ((post.image != null) && (post.image.length() > 0) && (!post.image.equalsIgnoreCase("null"))) {
				FrameLayout progressBarLayout = (FrameLayout) view.findViewById(R.id.idflPostImageLoader);
				postPic.setVisibility(View.VISIBLE);
				dpUrl = AppConfig.serverUrl + "/files/" + post.image;
				imageLoader.displayImage(dpUrl, postPic, BitmapUtils.buildDisplayOptions(ImageType.TYPE_POST), BitmapUtils.createLoadingListener(progressBarLayout));
				postSmallText.setText(post.text);
				postSmallText.setVisibility(View.VISIBLE);
				postLargeText.setVisibility(View.GONE);
				fl_postPic.setVisibility(View.VISIBLE);
			} else {
				fl_postPic.setVisibility(View.GONE);
				postPic.setVisibility(View.GONE);
				postLargeText.setText(post.text);
				postLargeText.setVisibility(View.VISIBLE);
				postSmallText.setVisibility(View.GONE);
			}

			authorName.setText(post.userName);
			String timeAgo = TimeFormatter.shortRelativeTime(post.timestamp);
			time.setText(timeAgo);
			postLargeText.setText(post.text);
			// For commentCount 3 this shows "3 Comments"; tapping it opens the comments screen.
			commentCount.setText(post.commentCount
					+ " Comments");
			bindCommentClick(commentCount, post);
			container.addView(view);
		}
	}

	private void bindCommentClick(TextView commentCount, Post post) {
		commentCount.setOnClickListener(new CommentsClickListener(this, post));
	}

	/**
	 * Shows at most the first 5 favourites; with 6 or more, the view-more link appears and opens
	 * FavouritesFragment.
	 */
	private void renderFavourites(ArrayList<structUser> favouriteUsers) {
		favContainer.removeAllViews();
		StringBuilder numbers = new StringBuilder();
		LayoutInflater inflater = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		for (int i = 0; i < favouriteUsers.size() && i < 5; i++) {
			View view = inflater.inflate(R.layout.row_imageview, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_dp);
			ImageLoader imageLoader = ImageLoader.getInstance();
			String dpUrl = AppConfig.serverUrl + "/files/" + favouriteUsers.get(i).image;
			imageLoader.displayImage(dpUrl, imageView);
			// The user is stored as the tag so that onClick, matching the iv_dp id, can open that
			// user's profile.
			imageView.setTag(favouriteUsers.get(i));
			imageView.setOnClickListener(this);
			favContainer.addView(view);
		}
		if (favouriteUsers.size() > 5) {
			viewMoreText.setVisibility(View.VISIBLE);
			viewMoreText.setOnClickListener(this);
		}
	}

	/**
	 * Needs bindViews to have run and profile to be non-null; it fills every detail field from
	 * profile.
	 */
	final void renderProfile() {
		aboutText.setText(profile.getAbout());
		ageText.setText(profile.getAge() + "");
		likesText.setText(profile.getLikes());
		hatesText.setText(profile.getHates());
		nameText.setText(profile.getName());
		statusText.setText(profile.getStatus());
		String distanceStr = profile.getDistance();
		// The distance string is rounded by RoundUtil before it goes into the lbl_x_km_away text.
		double distance = RoundUtil.roundToCents(distanceStr);
		
		distanceText.setText(getString(R.string.lbl_x_km_away, distance+""));
		String status = profile.getStatus();
		boolean isProfileStatusActive = true;
		// Only a status of exactly 0 shows the offline icon; any other value shows the online one.
		if (status.equals("0")) {
			isProfileStatusActive = false;
		}
		if (!isProfileStatusActive) {
			distanceText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_header_km, 0,
					R.drawable.icon_user_status_offline, 0);
		} else {
			distanceText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_header_km, 0,
					R.drawable.icon_user_status_online, 0);
		}
		ImageLoader.getInstance().displayImage(AppConfig.serverUrl + "/files/" + profile.getImage(), profilePicture);
	}

	@Override
	public void onClick(View v) {
		// Favourite thumbnails share the iv_dp id and carry a structUser tag; every other view is
		// told apart by its own id.
		if (v.getId() == R.id.iv_dp) {
			structUser user = (structUser) v.getTag();
			// Opens another profile on top of this one with from set to profile, so its open-chat
			// row stays visible.
			openFragment(newInstance(user.number, "profile"));
		} else {
			int id = v.getId();
			switch (id) {
			case R.id.tv_AboutMe:
				aboutMeContainer.setVisibility(View.VISIBLE);
				writeOnWallContainer.setVisibility(View.GONE);
				break;
			case R.id.tv_write_on_wall:
				writeOnWallContainer.setVisibility(View.VISIBLE);
				aboutMeContainer.setVisibility(View.GONE);
				break;
			case R.id.tv_chat:
				openChat();
				break;
			case R.id.tv_tap_to_view_more:
				openFragment(new FavouritesFragment());
				break;
			case R.id.iv_pic_to_upload:
			case R.id.tv_add_photo:
				pickImage();
				break;
			case R.id.btn_post:
				submitPost();
				break;
			default:
				break;
			}
		}
	}

	private void pickImage() {
		// 291 matches the pick-image code that onActivityResult checks.
		requestCode = 291;
		imagePicker = new ImageChooserManager(this, requestCode, true);
		imagePicker.setImageChooserListener(this);
		try {
			photoPath = imagePicker.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty or all-space message shows a toast and sends nothing. Otherwise the text, the
	 * stored location (empty if unset) and photoPath go to the server as a private post to
	 * friendUsername.
	 */
	private void submitPost() {
		String message = messageInput.getText().toString().trim();
		if (message.length() == 0) {
			ToastUtil.showToast(activity,
					getString(R.string.toast_can_not_post_empty));
		} else {
			// addpost
			Bundle params = new Bundle();
			params.putString("api", "addpost");
			params.putString("text", message);
			params.putString("lat", Prefs.getString(activity,
					"latitude", ""));
			params.putString("long", Prefs.getString(activity,
					"longitude", ""));
			params.putString("post_type", "private");
			params.putString("receiver_id", friendUsername);
			ApiRequests.sendFileRequest(getActivity(), params,
					new AddPostCallback(this), photoPath, true);
		}
	}

	/**
	 * Looks up the local chat thread for this user and passes it to ChatScreen as a serializable
	 * extra.
	 */
	private void openChat() {
		ChatThread chatThread = HowfarDatabaseHelper.getInstance(getActivity())
				.getChatThread(friendUsername);
		Bundle args = new Bundle();
		args.putSerializable(ChatScreen.extraThreadKey, chatThread);
		startActivity(new Intent(getActivity().getApplicationContext(),
				ChatScreen.class).putExtras(args));
	}

	/**
	 * Adds the new fragment over this one rather than replacing it, and puts it on the back stack
	 * so Back returns here. The current action-bar title is saved first.
	 */
	public void openFragment(Fragment fragment) {
		saveActionBarTitle();
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.frame_container, fragment);
		ft.addToBackStack(null);
		// Commits even after the activity state has been saved; a transaction made then may be
		// lost if the activity is restored.
		ft.commitAllowingStateLoss();
	}

	private void saveActionBarTitle() {
		ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		if (actionBar != null)
			HomeScreen.addTitle(actionBar.getTitle().toString());
	}

	/**
	 * Rebuilds the picker from the last requestCode and photoPath when onActivityResult runs
	 * without one.
	 */
	private void reinitPicker() {
		imagePicker = new ImageChooserManager(this, requestCode);
		imagePicker.setImageChooserListener(this);
		imagePicker.reinitialize(photoPath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so a cancelled crop leaves the earlier photo
		// and preview in place.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// 291: pick image, 294: take photo
		if (requestCode == 291
				|| requestCode == 294) {
			if (imagePicker == null) {
				reinitPicker();
			}
			// The picker then reports back through onImageChosen or onError.
			imagePicker.submit(requestCode, data);
		} else if (requestCode == IMAGE_CROP_RES) {
			// The crop screen returns the cropped file's path in the image-path extra.
			showSelectedPhoto(data.getStringExtra("image-path"));
		} else if (requestCode == REQUEST_EDIT_PROFILE) {
			// update ui with latest profile
			profile = HowfarDatabaseHelper.getInstance().getProfile(
					friendUsername);
			renderProfile();
		}
	}

	private void showSelectedPhoto(String imagePath) {
		if (imagePath != null) {
			this.photoPath = imagePath;
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage("file://" + photoPath, uploadPreview);

		}
	}

	@Override
	public void execute() {
		loadTimeline();
	}

	@Override
	public void onImageChosen(ChosenImage image) {
		System.gc();
		if (image != null) {
			// The crop result comes back to onActivityResult under IMAGE_CROP_RES.
			startCrop(image.getFilePathOriginal());
		}
	}

	@Override
	public void onError(String error) {
	}

	/**
	 * Asks for a square crop scaled to 400 by 400 pixels; aspectX and aspectY of 1 fix the 1:1
	 * ratio.
	 */
	private void startCrop(String path) {
		Intent intent = new Intent(getActivity(), CropImage.class);
		intent.putExtra("image-path", path);
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);

		startActivityForResult(intent, IMAGE_CROP_RES);
	}

}
