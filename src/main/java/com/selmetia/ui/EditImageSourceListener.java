/*
 * Starts picking a new profile image for the edit screen from the source chosen in a dialog. Items
 * 0 and 1 each set their own request code, build an ImageChooserManager with the screen as
 * listener, and store the path returned by choose on the screen.
 */
package com.selmetia.ui;

import android.content.DialogInterface;

import com.kbeanie.imagechooser.api.ImageChooserManager;

class EditImageSourceListener implements android.content.DialogInterface.OnClickListener{

	
	final EditProfileScreen screen;
	
	EditImageSourceListener(EditProfileScreen screen){
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Any other index does nothing, so the earlier picker, request code and path stay in
		// place.
		if (which == 0)
		{
			// The request code is stored on the screen first, and the manager is then built with
			// that same value.
			screen.requestCode = 294;
			screen.imagePicker = new ImageChooserManager(screen,screen.requestCode);
			screen.imagePicker.setImageChooserListener(screen);
			// If choose throws, the exception is only printed and imagePath keeps its previous
			// value.
			try {
				// now obtain the image path
				screen.imagePath = screen.imagePicker.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (which == 1)
		{
			// Same steps as item 0, with a different request code.
			screen.requestCode = 291;
			screen.imagePicker = new ImageChooserManager(screen,screen.requestCode);
			screen.imagePicker.setImageChooserListener(screen);
			try {
				// now obtain the image path
				screen.imagePath = screen.imagePicker.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
