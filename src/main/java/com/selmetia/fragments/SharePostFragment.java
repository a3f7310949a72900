/*
 * Screen for writing a new post or editing an existing one, with an optional picture, and sending
 * it to the server. newInstance stores the post type and, for edits, the Post; onCreateView fills
 * the text and image preview from that Post. A picture is picked with ImageChooserManager (camera
 * 294 or gallery 291, started from SharePostOptionsListener), cropped by CropImage (35014), and
 * its path kept in imagePath. Sharing sends addpost or editpost with the text, stored location and
 * picture. On a success reply the post is written to the local table, the fragment is popped and
 * the earlier action-bar title restored.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.Post;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.ui.HomeScreen;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.Helpers;
import com.selmetia.util.ImageType;
import com.selmetia.util.Logger;
import com.selmetia.util.NetworkUtils;
import com.selmetia.util.Prefs;
import com.selmetia.util.ToastUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;

public class SharePostFragment extends Fragment implements OnClickListener,
		ImageChooserListener, ApiResponseListener {

	private EditText postText;
	private ImageView previewImage;
	/**
	 * Empty until a crop returns; the emptiness check in both submit methods uses it, and it is
	 * passed as the upload file path.
	 */
	String imagePath = "";
	/**
	 * Camera (294) or gallery (291) code of the last pick, written by SharePostOptionsListener.
	 */
	int requestCode;
	/**
	 * Null unless a pick was started on this instance; onActivityResult rebuilds it when needed.
	 */
	ImageChooserManager imagePicker;
	/**
	 * Stays "public" when there are no arguments; otherwise replaced by the "post_type" argument.
	 */
	private String postType = "public";
	/**
	 * Null for a new post; non-null switches the share button to the edit request.
	 */
	private Post post;
	/**
	 * Order must match the indexes SharePostOptionsListener checks: camera first, then gallery.
	 */
	private String[] pickOptions = null;
	/**
	 * Package-private so CharCountWatcher can write the count into it.
	 */
	TextView charCountView;
	
	public static SharePostFragment newInstance(String type, Post post) {
		SharePostFragment created = new SharePostFragment();
		Bundle args = new Bundle();
		args.putString("post_type", type);
		args.putSerializable("post_object", post);
		created.setArguments(args);
		return created;
	}
	
	private DialogInterface.OnClickListener pickOptionsListener = new SharePostOptionsListener(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Needed for onCreateOptionsMenu to run, which clears the host's menu items on this
		// screen.
		setHasOptionsMenu(true);
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		
		View v = inflater.inflate(R.layout.frag_share_post, null);
		charCountView = (TextView) v.findViewById(R.id.idtvTextLeft);
		postText = (EditText) v.findViewById(R.id.et_share_title);
		previewImage = (ImageView) v.findViewById(R.id.iv_share_image);
		previewImage.setOnClickListener(this);

		if (getArguments() != null) {
			postType = getArguments().getString("post_type");
			post = (Post) getArguments().getSerializable("post_object");
			if (post != null) {
				postText.setText(post.text);
				// The stored picture is loaded from serverUrl + "/app/" + the post's image value.
				ImageLoader.getInstance().displayImage(
						AppConfig.serverUrl + "/app/" + post.image,
						previewImage,
						BitmapUtils.buildDisplayOptions(ImageType.TYPE_POST));
			}			
		}
		Button b = (Button) v.findViewById(R.id.btn_share_post);
		b.setOnClickListener(this);

		pickOptions = new String[] {
				getString(R.string.hf_lbl_pick_image_camera),
				getString(R.string.hf_lbl_pick_image_gallery) };
		
		// Added after the edit text is set, so that initial text does not update the counter; it
		// changes from the first edit on.
		addTextWatcher();

		return v;
	}

	private void addTextWatcher() {
		
		postText.addTextChangedListener(new CharCountWatcher(this));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logInfo("SharePostFragment::onAttach");
		// The cast requires the host to be an ActionBarActivity; getActivity is already set once
		// super.onAttach has run.
		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		ActionBar actionbar = actionBarActivity.getSupportActionBar();

		if (actionbar != null)
			actionbar.setTitle(getString(R.string.hf_ttl_share_moments));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.logInfo("SharePostFragment::onDetach");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.iv_share_image:
			showPickOptions();
			break;

		case R.id.btn_share_post:
			if(post == null){
				submitNew();
			}else{
				submitEdit();
			}
			break;

		}

	}

	private void submitEdit() {

		// post.text is overwritten before validation, so even a refused attempt changes the Post
		// object.
		post.text = postText.getText().toString().trim();

		// For an edit imagePath is empty unless a new picture was cropped, so clearing the text
		// while keeping the old picture is refused as empty.
		if (post.text.length() == 0 && imagePath.length() == 0) {
			ToastUtil.showToast(getActivity(),
					getString(R.string.toast_can_not_post_empty));
		} else {

			if (!NetworkUtils.isNetworkAvailable()) {
				ToastUtil.showToast(getActivity(),
						getString(R.string.toast_not_connected));
				return;
			}

			post.latitude = Prefs.getString("latitude",
					"");
			post.longitude = Prefs.getString("longitude",
					"");

			Bundle params = new Bundle();
			params.putString("api", "editpost");
			params.putString("text", post.text);
			params.putString("lat", post.latitude);
			params.putString(
					"long",
					post.longitude);
			params.putString("post_type", post.type);
			params.putString("post_id", post.id + "");

			String userName = Prefs.getString(
					"user-name", null);
			// A missing "user-name" preference gives null, which string concatenation turns into
			// "+null".
			params.putString("receiver_id", "+" + userName);

			// The reply comes back to this fragment's onResponse.
			ApiRequests.sendFileRequest(getActivity(),
					params, this, imagePath, true);
		}
	}

	private void submitNew() {

		String postStr = postText.getText().toString().trim();

		if (postStr.length() == 0 && imagePath.length() == 0) {
			ToastUtil.showToast(getActivity(),
					getString(R.string.toast_can_not_post_empty));
		} else {

			if (!NetworkUtils.isNetworkAvailable()) {
				ToastUtil.showToast(getActivity(),
						getString(R.string.toast_not_connected));
				return;
			}
			Bundle params = new Bundle();
			params.putString("api", "addpost");
			params.putString("text", postStr);
			params.putString(
					"lat",
					Prefs.getString(getActivity(),
							"latitude", ""));
			params.putString(
					"long",
					Prefs.getString(getActivity(),
							"longitude", ""));
			params.putString("post_type", postType);
			String userName = Prefs.getString(
					getActivity(), "user-name", null);
			params.putString("receiver_id", "+" + userName);

			ApiRequests.sendFileRequest(getActivity(),
					params, this, imagePath, true);
		}
	}

	@Override
	public void onResponse(String response) {

		// A reply that arrives after the user left the screen is dropped without writing to the
		// database or showing anything.
		if (isRemoving() || isDetached()) {
			return;
		} else {

			try {
				JSONObject jsonObject = new JSONObject(response);
				// optInt gives 0 when "success" is missing, which takes the error branch.
				int success = jsonObject.optInt("success");

				if (success == 1) {

					String tag = jsonObject.optString("tag");
					JSONObject postObject = jsonObject
							.getJSONObject("post_object");
					// The server's version replaces the local Post, so the row written below uses
					// its values.
					this.post = Helpers.parsePost(postObject);

					// For an edit, deletePosts is given the post id before the insert below, so
					// the edited version takes the old row's place.
					if (tag.equalsIgnoreCase("editpost")) {
						HowfarDatabaseHelper db = HowfarDatabaseHelper
								.getInstance();
						int deleted = db.deletePosts(post.id + "");
						Logger.logInfo("edited post deleted from db:" + deleted);
					}

					HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
					long syncTime = System.currentTimeMillis();
					long added = db.insertRow("tb_app_posts",
							Helpers.postToValues(post, syncTime, 0));
					Logger.logInfo("New post added in db:" + added);

					ToastUtil.showToast(getActivity(),
							getString(R.string.toast_post_successfull));

					// Leaves this screen first, then shows the title HomeScreen.popTitle returns.
					getFragmentManager().popBackStack();

					String title = HomeScreen.popTitle();
					ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
					ActionBar actionbar = actionBarActivity.getSupportActionBar();

					if (actionbar != null)
						actionbar.setTitle(title);

				} else {
					String errorDescription = jsonObject
							.optString("errorDescription");
					ToastUtil.showToast(getActivity(), errorDescription);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 291 and 294 are the chooser's gallery and camera results; 35014 is the crop result
			// from launchCrop.
			case 291:
			case 294:
				// Rebuilt when this instance has no chooser, from the saved requestCode and
				// imagePath.
				if (imagePicker == null) {
					initImagePicker();
				}

				// The chooser reports the picked file back through onImageChosen.
				imagePicker.submit(requestCode, data);
				break;
			case 35014:
				
				String picturePath = data.getStringExtra("image-path");
				setImagePath(picturePath);
				
				break;

			default:
				break;
			}
		}
	}

	private void initImagePicker() {

		// Rebuilt from the requestCode saved when the pick started.
		imagePicker = new ImageChooserManager(this, requestCode);
		imagePicker.setImageChooserListener(this);
		imagePicker.reinitialize(imagePath);
	}

	private void setImagePath(String picturePath) {
		
		// A null path keeps the previous picture and preview.
		if (picturePath != null) {
			imagePath = picturePath;
			ImageLoader.getInstance().displayImage("file://" + imagePath,
					previewImage);
		}
	}

	private void showPickOptions() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_dropdown_item_1line, pickOptions);
		// A tap passes the row index to SharePostOptionsListener, which matches it to the options
		// order.
		builder.setAdapter(modeAdapter, pickOptionsListener);
		builder.create();
		builder.show();
	}

	@Override
	public void onImageChosen(ChosenImage image) {

		System.gc();

		if (image != null) {
			// The original file goes to the crop; imagePath is only set once the crop returns.
			launchCrop(image.getFilePathOriginal());
		}
	}

	@Override
	public void onError(String errorMessage) {
	}
	
	/**
	 * Square 1:1 crop scaled to 400x400; the result comes back to onActivityResult under 35014
	 * with the file path in "image-path".
	 */
	private void launchCrop(String imagePath){
		
		Intent intent = new Intent(getActivity(), CropImage.class);
		intent.putExtra("image-path", imagePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);		
		startActivityForResult(intent, 35014);
	}
}
