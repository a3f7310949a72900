package com.selmetia.ui;

import android.content.DialogInterface;

import com.b.a.a.g;

class EditImageSourceListener implements android.content.DialogInterface.OnClickListener{

	
	final EditProfileScreen screen;
	
	EditImageSourceListener(EditProfileScreen screen){
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Item 0 sets request code 294 and item 1 sets 291; any other index leaves the screen
		// unchanged.
		if (which == 0)
		{
			// Set on the screen first, because the picker constructor reads it from there.
			screen.requestCode = 294;
			screen.imagePicker = new g(screen,screen.requestCode);
			screen.imagePicker.a(screen);
			try {
				// now obtain the image path
				screen.imagePath = screen.imagePicker.b();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (which == 1)
		{
			screen.requestCode = 291;
			screen.imagePicker = new g(screen,screen.requestCode);
			screen.imagePicker.a(screen);
			try {
				// now obtain the image path
				screen.imagePath = screen.imagePicker.b();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
