/*
 * Dialog that lets the user take a photo or pick one from the gallery, runs it through the
 * CropImage activity, and hands the cropped file's path to the fragment that opened it. The target
 * fragment must implement PictureDialogListener, which onCreate checks with a cast. Each step is a
 * startActivityForResult round trip told apart by request code: camera or gallery first, then
 * crop, then dismissal and the listener callback. imageUri carries the camera's output location
 * between the launch and its result and is kept in the saved instance state.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.selmetia.R;
import com.selmetia.util.StorageUtil;
import com.selmetia.util.ToastUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

public class SelectPictureDialog extends DialogFragment implements OnClickListener {

	/**
	 * Camera output file, or the content URI returned by a gallery pick; startCrop reads it when
	 * no path is given.
	 */
	private Uri imageUri;
	/**
	 * The three request codes let onActivityResult tell the camera, gallery and crop results
	 * apart.
	 */
	public static final int REQ_CAMERA = 14;
	public static final int REQ_GALLERY = 15;
	public static final int REQ_CROP = 16;
	
	private String imagePath;
	private PictureDialogListener targetListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
		// A null target fragment passes the cast and leaves targetListener null.
		targetListener = (PictureDialogListener) getTargetFragment();
		}catch(ClassCastException e){
			throw new ClassCastException("Calling fragment must implement PictureDialogListner interface");
		}
		// the camera's output file outlives a recreation of the app while the camera is open
		if (savedInstanceState != null)
			imageUri = savedInstanceState.getParcelable("image-uri");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("image-uri", imageUri);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		getDialog().setTitle(getString(R.string.hf_ttl_select_picture_from));
		View v = inflater.inflate(R.layout.frag_select_picture, null);
		
		
		
		Button fromCamera = (Button) v.findViewById(R.id.id_frag_bt_from_camera);
		fromCamera.setOnClickListener(this);
		
		Button fromGallery = (Button) v.findViewById(R.id.id_frag_bt_from_gallery);
		fromGallery.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		Intent intent = null;
		int requestCode = -1;

		switch (v.getId()) {
		case R.id.id_frag_bt_from_camera:
			
			requestCode = REQ_CAMERA;
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Named by the current time in milliseconds plus .jpg, so each capture gets its own
			// file.
			imageUri = Uri.fromFile(new File(StorageUtil.getImagesDir(), System.currentTimeMillis()+".jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra("return-data", true);
			
			break;
		case R.id.id_frag_bt_from_gallery:
			
			requestCode = REQ_GALLERY;
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
			break;
		}

		// a device may have no camera or gallery app
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the content resolver about the URI: with no cursor or no rows it falls back to the
	 * URI's own path, otherwise it reads the DATA column and returns null when that column is
	 * absent. The cursor is closed on both branches.
	 */
	private String getPathFromUri(Uri photoUri){

		String path = null;

		ContentResolver resolver = getActivity().getContentResolver();
		Cursor cursor = resolver.query(photoUri, null, null, null, null);

		if (cursor == null || !cursor.moveToFirst()) {
			path =  photoUri.getPath();
			if (cursor != null)
				cursor.close();
		}else{

			int idx = cursor.getColumnIndex(ImageColumns.DATA);
			if(idx >= 0){
				path = cursor.getString(idx);
			}
			cursor.close();
		}

		return path;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_CAMERA:
				// The camera wrote to imageUri, so no path is passed and startCrop uses
				// imageUri.getPath().
				startCrop(null);
				break;

			case REQ_GALLERY:
				
				// The picked image's URI replaces imageUri.
				imageUri = data.getData();
				String picturePath = getPathFromUri(imageUri);

				// A null path shows a toast and leaves the dialog open for another choice.
				if (picturePath != null) {
					startCrop(picturePath);
				} else {
					ToastUtil.showToast(getActivity(),getString(R.string.toast_can_not_find_file));
				}

				break;

			case REQ_CROP:
					
					// The crop activity returns the saved file's path in the "image-path" extra;
					// the dialog is dismissed before the listener is called.
					imagePath = data.getStringExtra("image-path");
					dismiss();
					targetListener.onImageSelected(imagePath);
					
				break;
			}
		}
	}

	private void startCrop(String picturePath) {

		Intent intent = new Intent(getActivity(), CropImage.class);
		// A camera capture passes imageUri's file path; a gallery pick passes the path from the
		// DATA column.
		intent.putExtra("image-path", picturePath == null ? imageUri.getPath()
				: picturePath);
		intent.putExtra("scale", true);
		// An equal aspect ratio makes the crop square.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, REQ_CROP);
	}

}
