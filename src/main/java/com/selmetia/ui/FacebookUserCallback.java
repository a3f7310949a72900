/*
 * Fills the profile setup form from a Facebook Graph user. It writes the name into the input and
 * the saved prefs, resets the default image file, and downloads the user's public profile picture
 * into it, with progress reported to the activity as a PictureDialogListener.
 */
package com.selmetia.ui;

import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.selmetia.fragments.PictureDialogListener;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;

import java.io.File;

class FacebookUserCallback implements Request.GraphUserCallback {

	/**
	 * The activity must implement PictureDialogListener or the cast throws ClassCastException. The
	 * session argument is not kept.
	 */
	public FacebookUserCallback(Session session, ActionBarActivity activity, EditText nameInput) {
		this.activity = activity;
		this.pictureListener = (PictureDialogListener)activity;
		this.nameInput = nameInput;
	}
	
	PictureDialogListener pictureListener = null;
	ActionBarActivity activity;
	EditText nameInput = null;

	@Override
	public void onCompleted(GraphUser user, Response response) {
		// A null user or a finishing activity skips all work.
		if ((user != null) && !activity.isFinishing()) {
			
			String picURL = "http://graph.facebook.com/" + user.getId()
					+ "/picture?type=normal";
			String name = user.getName();
			
			nameInput.setText(name);
			// Stored under "username", the same key read as a posted comment's display name.
			Prefs.putString("username", name);
			
			Logger.logInfo("fb image::" + picURL);
			
			String imagePath = BitmapUtils.getDefaultImagePath();
			// An existing file is deleted and recreated empty before the download. Errors are only
			// printed, and the download still runs.
			try {
				File image = new File(imagePath);
				if (image.exists())
					image.delete();
				image.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			BitmapUtils.downloadFile(pictureListener, picURL, imagePath);
		}
	}
	
}
