/*
 * Closes the setup screen's progress dialog if it is showing, then shows the chosen image file in
 * the profile picture view through Universal Image Loader.
 */
package com.selmetia.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

class ProfileImageLoadRunnable implements Runnable{
	
	final ProfileSetupScreen screen;
	
	ProfileImageLoadRunnable(ProfileSetupScreen screen, String path) {
		this.screen = screen;
		this.imagePath = path;
	}
	
	public void run() {
		
		try {
			if (screen.progressDialog != null
					&& screen.progressDialog.isShowing()) {
				screen.progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ImageLoader.getInstance().displayImage("file://" + imagePath, screen.profilePic);
	}
	
	private final String imagePath;
	
	
}
