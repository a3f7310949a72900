/*
 * Lets the signed-in user edit their profile and picture, then uploads the result. onCreate fills
 * the fields from the profile stored locally for the "user-name" pref, and the about, likes and
 * hates fields switch between read-only and editable through their click handlers. An image from
 * the picker goes through ImageChooserManager, then to the crop screen, whose returned path is
 * kept in imagePath and shown in the avatar. Saving sends every field plus imagePath in one
 * request. onResponse stores the returned name and picture, updates the local profile and cache,
 * broadcasts the change, and closes the screen with RESULT_OK.
 */
package com.selmetia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.UserInfo;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.util.NetworkUtils;
import com.selmetia.util.Prefs;
import com.selmetia.util.ToastUtil;
import com.selmetia.widgets.AgePicker;
import com.selmetia.xmpp.CacheManager;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileScreen extends ActionBarActivity implements ImageChooserListener, ApiResponseListener {

	EditText aboutEdit, likesEdit, hatesEdit, nameEdit ;
	TextView ageText ;
	
	EditText statusEdit ;
	/**
	 * The source code handed to ImageChooserManager; onActivityResult sets it from the returned
	 * result before building a picker anew.
	 */
	int requestCode;
	ImageChooserManager imagePicker;
	String pendingText = "";
	String pendingDetail = "";
	/**
	 * Stays null until a crop returns a path; it is sent with the save request and used to
	 * reinitialize the picker.
	 */
	String imagePath = null;
	ImageView avatarView;
	AgePicker agePicker = null ;

	/**
	 * One listener serves both the set and cancel buttons of the age dialog.
	 */
	DialogInterface.OnClickListener ageDialogListener = new ProfileYearPickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setTitle("Edit");
		
		// The profile is looked up by the "user-name" pref, or by "" when that pref is missing.
		String userId = Prefs.getString("user-name", "");
		
		UserInfo user = HowfarDatabaseHelper.getInstance().getProfile(userId);
		
		aboutEdit = (EditText)findViewById(R.id.et_about) ;
		likesEdit = (EditText)findViewById(R.id.et_likes) ;
		hatesEdit = (EditText)findViewById(R.id.et_hates);
		aboutEdit.setText(user.getAbout());
		likesEdit.setText(user.getLikes());
		hatesEdit.setText(user.getHates());
		
		ageText = (TextView)findViewById(R.id.tvAgeVal) ;
		ageText.setText(user.getAge()+"");
		
		nameEdit = (EditText)findViewById(R.id.et_Name) ;
		nameEdit.setText(user.getName());
		
		statusEdit = ( EditText )findViewById(R.id.et_Status ) ;
		statusEdit.setText( user.getStatus() ) ;
		
		avatarView = (ImageView) findViewById(R.id.iv_dp);
		ImageLoader.getInstance().displayImage(AppConfig.serverUrl + "/hafa/"+user.getImage(),avatarView);
		avatarView.setClickable(true);
		
		avatarView.setOnClickListener(new ProfileSaveClickListener(this));

		// Gender 0 means male. saveProfile writes the same 0 or 1 back, so the radio state
		// round-trips.
		boolean isMale = user.getGender() == 0 ;
		
		if( isMale )
			( (RadioButton)findViewById( R.id.id_rb_male ) ).setChecked( true ) ;
		else
			( (RadioButton)findViewById( R.id.id_rb_female ) ).setChecked( true ) ;
		
		// Camera comes first and gallery second; the position tapped in showPickSourceDialog
		// indexes this order.
		pickOptions = new String[] { getString(R.string.hf_lbl_pick_image_camera),
				getString(R.string.hf_lbl_pick_image_gallery) };
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.save_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_save_profile:
			prepareSave();
			// saveProfile only validates and sends the request; the screen closes later, in
			// onResponse, on success.
			saveProfile();

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);

	}
	
	private void prepareSave(){
		
	}
	
	private void saveProfile() {

		String name = nameEdit.getText().toString();
		// Names shorter than two characters, including empty ones, show a toast and send nothing;
		// e.g. "A" stops here.
		if (name.length() < 2) {
			ToastUtil.showToast(this, getString(R.string.toast_name_not_valid));
			return;
		}

		// Male checked gives 0, anything else gives 1.
		int gender = ( ( RadioButton ) findViewById( R.id.id_rb_male ) ).isChecked() ? 0 : 1 ;
		
		Bundle map = new Bundle();
		map.putString("api", "saveprofile");
		map.putString("status", statusEdit.getText().toString() );
		map.putString("name", name);
		map.putString("about", aboutEdit.getText().toString());
		map.putString("likes",
				likesEdit.getText().toString());
		map.putString("hates", hatesEdit.getText().toString());
		// The age goes to the server as the displayed text, unchanged.
		map.putString("age", ageText.getText().toString());
		map.putString("gender", gender + "");
		if (NetworkUtils.isNetworkAvailable()) {
			// imagePath is null here unless a cropped picture came back, so a save without a new
			// picture sends no file path.
			ApiRequests.sendAttachedRequest(this, map, this, imagePath, true);
		} else {
			ToastUtil.showToast(this,
					getString(R.string.toast_not_connected_internet));
		}

	}
	
	/**
	 * A field counts as editable while it is clickable, so each tap flips it; the likes and hates
	 * handlers follow the same pattern.
	 */
	public void onEditAboutClick(View v ){
		if( aboutEdit.isClickable() ){
			lockField( aboutEdit) ;
		}
		else{
			unlockField(aboutEdit);
		}
	}
	
	private void lockField( EditText t ){
		t.setClickable(false);
		t.setCursorVisible(false);
		t.setFocusable(false);
		// With focus disabled the field can't be typed into, and the keyboard is hidden for its
		// window.
		t.setFocusableInTouchMode(false);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(t.getWindowToken(), 0);
	}
	
	private void unlockField( EditText t ){
		t.setClickable(true);
		t.setCursorVisible(true);
		t.setFocusable(true);
		t.setFocusableInTouchMode(true);
		// Focus comes first so showSoftInput attaches the keyboard to this field; setSelection
		// puts the cursor at the end, e.g. index 3 for "abc".
		t.requestFocus();
		t.setSelection(t.getText().length());
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(t, 0);
		
	}
	
	public void onEditLikesClick(View v ){
		if( likesEdit.isClickable() ){
			lockField( likesEdit) ;
		}
		else{
			unlockField(likesEdit);
		}
	}
	
	
	public void onEditHatesClick(View v ){
		if( hatesEdit.isClickable() ){
			lockField( hatesEdit) ;
		}
		else{
			unlockField(hatesEdit);
		}
	}
	
	
	public void onClickEditAge( View v ){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ttl_select_age));
		builder.setPositiveButton(getString(R.string.hf_set), ageDialogListener);
		builder.setNegativeButton(getString(R.string.hf_cancel), ageDialogListener);
		// A new picker is built and stored in agePicker each time the dialog opens.
		agePicker = new AgePicker( getApplicationContext() );
		agePicker.setMaxValue( 2000 );
		agePicker.setMinValue( 1900 );
		// ageText must hold a plain integer, otherwise parseInt throws NumberFormatException. The
		// picker allows the years of birth 1900 to 2000, as in the profile setup.
		agePicker.setValue( Integer.parseInt( ageText.getText().toString() ) );
		builder.setView(agePicker);
		builder.create().show();
	}

	@Override
	public void onResponse(String response) {

		try {
			JSONObject json = new JSONObject(response);
			// A missing "errorCode" reads as 0 and is treated as success.
			int error = json.optInt("errorCode");
			if (error == 0) {
				String imageName = json.optString("picture");
				String name = json.optString("name");
				// The returned name is stored under "username", a different key from the
				// "user-name" used to look up the profile.
				if( name.length() > 0 )
					Prefs.putString(getApplicationContext(),
												"username",
												name );
				
				if (imageName.length() > 0) {
					Prefs.putString(getApplicationContext(),
							"user-image", imageName);
					CacheManager manager = CacheManager.getInstance(getApplicationContext());
					// The local copy is saved only when the cache reports a pending image and a
					// cropped path exists.
					if (manager.hasPendingImage() && imagePath != null) {
						manager.saveImage(imagePath);
					}
				}
				
				// The user id comes from the "user-name" pref, run through
				// Helpers.stripPlusPrefix, before the JSON is parsed into the stored profile.
				UserInfo info = Helpers.parseUser(json, Helpers.stripPlusPrefix(Prefs.getString("user-name", "")));
				HowfarDatabaseHelper.getInstance(getApplicationContext()).updateProfile(info);
				CacheManager.getInstance(getApplicationContext()).refresh();
				
				// Broadcasting "hafa_update_user_info" lets receivers listening for that action
				// reload the user data.
				sendBroadcast(new Intent("hafa_update_user_info"));
				Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();

			} else {
				// An absent description gives "", so the toast is then empty.
				String msg = json.optString("errorDescription");
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
						.show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onComplete() {
		// Only logs; the screen stays open so the user can retry.
		Logger.logInfo("onTimeOut");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Canceled picks and crops are ignored.
		if (resultCode == Activity.RESULT_OK) {
			// results of the gallery and camera image picks
			if (requestCode == 291
					|| requestCode == 294) {
				// imagePicker is null on a screen made anew, so it is built on demand before the
				// result is handed over, for the source the result names.
				if (imagePicker == null) {
					this.requestCode = requestCode;
					initImagePicker();
				}
				// The picker turns the result into a call to onImageChosen or onError on this
				// activity.
				imagePicker.submit(requestCode, data);
			} else if (requestCode == 35014) {
				// 35014 is the code cropImage uses; the crop screen returns its output path under
				// "image-path".
				setImagePath(data.getStringExtra("image-path"));
			}
		}
	}

	private void initImagePicker() {

		imagePicker = new ImageChooserManager(this, requestCode);
		imagePicker.setImageChooserListener(this);
		// The picker is rebuilt around the current imagePath.
		imagePicker.reinitialize(imagePath);
	}

	private void setImagePath(String path) {
		if (path != null) {
			imagePath = path;
			ImageLoader.getInstance().displayImage("file://" + imagePath, avatarView);
		}
	}

	private String pickOptions[] = null;


	private DialogInterface.OnClickListener pickSourceListener =  new EditImageSourceListener(this ) ;
			
	
	final void showPickSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line,
				pickOptions), pickSourceListener);
		builder.create();
		builder.show();
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		System.gc();
		if (image != null) {
			// The original file path goes to the crop screen.
			cropImage(image.getFilePathOriginal());
		}
	}

	@Override
	public void onError(String error) {
	}

	private void cropImage(String path) {
		Intent cropIntent = new Intent(this, CropImage.class);
		cropIntent.putExtra("image-path", path);
		// A 1:1 crop scaled to 200 by 200 pixels.
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", 200);
		cropIntent.putExtra("outputY", 200);
		// The cropped result returns to onActivityResult under 35014.
		startActivityForResult(cropIntent, 35014);

	}



}
