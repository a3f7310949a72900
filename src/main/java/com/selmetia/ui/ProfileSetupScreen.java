/*
 * Collects a new user's name, gender, birth year and picture and saves them with a "saveprofile"
 * request. A picked image goes through ImageChooserManager and then CropImage at 200 by 200. The
 * cropped path is kept in Prefs "user-image", and onClickContinue uploads it from there. A
 * Facebook session can be opened to load the profile, or, when it is already open, to show an app
 * request dialog. A success reply stores the returned name and picture URL, removes the old local
 * picture from the cache and opens TourScreen; onComplete opens TourScreen too.
 */
package com.selmetia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.fragments.PictureDialogListener;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.network.ApiRequests;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;
import com.selmetia.util.ToastUtil;
import com.selmetia.widgets.AgePicker;
import com.selmetia.xmpp.CacheManager;

import eu.janmuller.android.simplecropimage.CropImage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ProfileSetupScreen extends ActionBarActivity implements
		ImageChooserListener, PictureDialogListener, ApiResponseListener {

	/**
	 * Range and start value of the year picker; the start value is also written into the age field
	 * when the screen opens.
	 */
	final private int maxYear = 2000;
	final private int minYear = 1900;
	final private int defaultYear = 1985;
	AgePicker agePicker = null;
	ProgressDialog progressDialog = null;
	ImageView profilePic = null;
	String imagePath = null;
	/**
	 * Passed to ImageChooserManager by initImagePicker; onActivityResult sets it when the manager
	 * has to be rebuilt.
	 */
	int requestCode;
	ImageChooserManager imagePicker;

	/**
	 * Handles both the set and the cancel button of the age dialog.
	 */
	DialogInterface.OnClickListener ageDialogListener = new YearOfBirthClickListener(
			this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_profile_setup);
		getSupportActionBar().hide();

		profilePic = (ImageView) findViewById(R.id.id_reg_iv_ProfilePic);

		// Two entries, camera first and gallery second; imageSourceListener acts on the tapped
		// index.
		pickerOptions = new String[] {
				getString(R.string.hf_lbl_pick_image_camera),
				getString(R.string.hf_lbl_pick_image_gallery) };
		agePicker = new AgePicker(this);
		agePicker.setMaxValue(maxYear);
		agePicker.setMinValue(minYear);
		agePicker.setValue(defaultYear);
		showAgeText(getString(R.string.hf_year_of_birth,
				String.valueOf(defaultYear)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	final void showAgeText(String text) {
		SpannableString s = new SpannableString(text);

		// highlight the trailing four-digit year
		int startIndex = s.length() - 4;
		// Example: for a text such as "Born 1985", the length is 9, so the span runs from 5 to 9
		// and colours only "1985".
		int stopIndex = s.length();
		s.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.hf_pin_green)), startIndex, stopIndex, 0);
		EditText etAge = (EditText) findViewById(R.id.idetSelectAge);
		etAge.setText(s);
	}

	/***
	 * Inviting friends via Facebook
	 */
	private void inviteFriends() {
		Bundle params = new Bundle();
		params.putString(
				"message",
				"M Using this hf");
		showWebDialog("apprequests", params);
	}

	public void onClickSelectAge(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ttl_select_age));
		builder.setPositiveButton(getString(R.string.hf_set), ageDialogListener);
		builder.setNegativeButton(getString(R.string.hf_cancel),
				ageDialogListener);

		// a picker already attached to an earlier dialog is replaced by a fresh one
		if (agePicker.getParent() != null) {
			// A view can have only one parent, so the same picker cannot go into a second dialog;
			// the new picker keeps the old value and range.
			int value = agePicker.getValue();
			agePicker = new AgePicker(this);
			agePicker.setMaxValue(maxYear);
			agePicker.setMinValue(minYear);
			agePicker.setValue(value);
		}
		builder.setView(agePicker);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onClickConnectFB(View view) {
		// With an open session the invite dialog shows at once. Otherwise a session is created if
		// none exists: one that is neither opened nor closed is opened for publishing with the
		// permissions list, and any other is reopened through openActiveSession, both reporting to
		// sessionCallback.
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened()) {
			inviteFriends();
		} else {
			Session session = Session.getActiveSession();
			if (session == null) {
				session = new Session(this);
				Session.setActiveSession(session);
			}
			if (!session.isOpened() && !session.isClosed()) {
				Session.OpenRequest req = new Session.OpenRequest(this)
						.setCallback(sessionCallback);
				req.setPermissions(permissions);
				session.openForPublish(req);
			} else {
				Session.openActiveSession(this, true, sessionCallback);
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("RegStep5:onActivityResult");
		// Only successful results are handled, so cancelled picks, crops and Facebook logins are
		// ignored here.
		if (resultCode == Activity.RESULT_OK) {
			// results of the image picker
			if (requestCode == 291
					|| requestCode == 294) {
				if (imagePicker == null) {
					// a screen made anew while the picker was open knows the source only from here
					this.requestCode = requestCode;
					initImagePicker();
				}
				// submit hands the result to the manager, which reports back through onImageChosen
				// or onError.
				imagePicker.submit(requestCode, data);
			} else if (requestCode == 35014) {
				// The crop screen returns the saved file under "image-path"; showImagePreview
				// ignores a null path.
				String result_path = data.getStringExtra("image-path");
				showImagePreview(result_path);
			}
			else {
				try {
					// Any other request code is passed to the active Facebook session, so it can
					// complete a login started in onClickConnectFB.
					if (Session.getActiveSession() != null)
						Session.getActiveSession().onActivityResult(this,
								requestCode, resultCode, data);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
	}

	private void initImagePicker() {
		imagePicker = new ImageChooserManager(this, requestCode);
		imagePicker.setImageChooserListener(this);
		// Given the last previewed path, which stays null until a crop has finished.
		imagePicker.reinitialize(imagePath);
	}

	private void showImagePreview(String filePath) {
		if (filePath != null) {
			imagePath = filePath;
			// Stored in Prefs because onClickContinue reads the upload path from there, not from
			// imagePath.
			Prefs.putString("user-image", imagePath);
			ImageLoader.getInstance()
					.displayImage("file://" + imagePath, profilePic);
		}
	}

	private Session.StatusCallback sessionCallback = new FacebookSessionCallback(this);

	void loadFacebookProfile(Session session) {

		progressDialog = ProgressDialog
				.show(this, "", "Please wait...");
		final EditText profileName = (EditText) findViewById(R.id.id_reg_et_ProfileName);
		// make request to the /me API
		Request req = Request.newMeRequest(session, new FacebookUserCallback(session,this,profileName));
		Bundle reqParams = req.getParameters();
		// Limits the /me reply to id, name and picture; FacebookUserCallback gets the name field
		// to fill.
		reqParams.putString("fields", "id,name,picture");
		req.setParameters(reqParams);
		Request.executeBatchAsync(req);

	}

	/**
	 * Requested when a new session is opened for publishing.
	 */
	List<String> permissions = Arrays.asList("user_about_me", "email","publish_actions", "birthday");

	private void showWebDialog(String method, Bundle args) {
		WebDialog.Builder builder = new WebDialog.Builder(this,
				Session.getActiveSession(), method, args);
		builder.setOnCompleteListener(new WebDialogCompleteListener(this));

		WebDialog dialog = builder.build();
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}

	public void onClickContinue(View view) {

		EditText etName = (EditText) findViewById(R.id.id_reg_et_ProfileName);
		String name = etName.getText().toString().trim();
		// The name is trimmed first, so a name made only of spaces is rejected too.
		if (name.length() == 0) {
			ToastUtil.showToast(this,
					getString(R.string.toast_name_cannot_be_empty));
			return;
		}

		boolean isMale = ((RadioButton) findViewById(R.id.idrbMale))
				.isChecked();
		// profile pic
		String filePath = Prefs.getString(
				this, "user-image", "");

		// parameters
		Bundle data = new Bundle();
		data.putString("api", "saveprofile");
		data.putString("name", name);
		// Gender is sent as "0" for male and "1" otherwise; the "age" value is the picked year
		// itself, for example "1985".
		int gender = isMale ? 0 : 1;
		data.putString("age",agePicker.getValue()+"");
		data.putString("gender", gender + "");
		Logger.logInfo("Uploading profile pic at:: " + filePath);
		// filePath is "" when no picture was ever chosen, and it is passed on as it is.
		ApiRequests.sendAttachedRequest(this, data, this, filePath,true);
	}

	private String[] pickerOptions = null;

	public void onClickProfilePic(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(
				HowfarApplication.appContext, R.layout.view_simple_text,
				pickerOptions);

		// pickerOptions is filled in onCreate; a tap reports the entry's index to
		// imageSourceListener.
		builder.setAdapter(optionsAdapter, imageSourceListener);

		builder.create();
		builder.show();
	}

	private DialogInterface.OnClickListener imageSourceListener = new ImageSourceClickListener(this);

	@Override
	public void onImageChosen(final ChosenImage image) {
		System.gc();
		if (image != null) {
			// The original file, not a thumbnail, is what gets cropped.
			startCrop(image.getFilePathOriginal());
		}

	}

	@Override
	public void onError(String reason) {

	}

	private void startCrop(String imagePath) {
		Intent intent = new Intent(HowfarApplication.appContext,
				CropImage.class);
		intent.putExtra("image-path", imagePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);

		// The crop result comes back to onActivityResult under this same request code.
		startActivityForResult(intent, 35014);
	}

	@Override
	public void onResponse(String response) {
		if (isFinishing())
			return;
		handleProfileResponse(response);
	}

	@Override
	public void onComplete() {
		if (isFinishing())
			return;
		openTourScreen();
	}

	private void handleProfileResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.optInt("success") == 1) {

				// Read before it is overwritten, so the previously stored picture can be removed
				// from the cache afterwards.
				String oldImageLocalUrl = Prefs.getString(this,
						"user-image", "");

				String name = json.optString("name");
				if (name.length() > 0) {
					Prefs.putString(this, "username",
							name);
				}

				String url = json.optString("picture");
				if (url.length() > 0) {
					// After a successful save, "user-image" holds the server URL instead of a
					// local file path.
					Prefs.putString(this, "user-image", url);
				}

				if (oldImageLocalUrl != null && (oldImageLocalUrl.length() != 0))
					CacheManager.getInstance(this).removeFromCache(
							oldImageLocalUrl);
				ToastUtil.showToast(this,
						getString(R.string.toast_profile_saved_successfully));
				openTourScreen();
				// Set after openTourScreen has already finished the screen; LoginScreen.startApp
				// reads this flag to open HomeScreen.
				Prefs.putBoolean("user-profile-setup", true);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openTourScreen() {
		finish();
		startActivity(new Intent(this, TourScreen.class));
	}

	@Override
	public void onImageSelected(String filePath) {
		if (profilePic != null && filePath != null) {
			Logger.logInfo("filepath: " + filePath);
			Prefs.putString("user-image", filePath);
			// The load is posted to the view's queue, so it runs on the UI thread after this
			// method returns.
			profilePic.post(new ProfileImageLoadRunnable(this,filePath));
		}
	}

}
