/*
 * Callback through which SelectPictureDialog hands its target fragment the cropped picture's path.
 */
package com.selmetia.fragments;

public interface PictureDialogListener {

	public void onImageSelected(String picturePath);
}
