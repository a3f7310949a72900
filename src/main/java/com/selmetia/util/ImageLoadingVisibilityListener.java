package com.selmetia.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

// Shows the given layout while an image loads and hides it once loaded
class ImageLoadingVisibilityListener implements ImageLoadingListener
{
	private final FrameLayout layout;
	
	ImageLoadingVisibilityListener(FrameLayout layout)
	{
		this.layout = layout;
	}
	
	@Override
	public void onLoadingStarted(String imageUri, View view)
	{
		layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Failure and cancelling leave the layout visible.
	 */
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason reason){}
	
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
	{
		layout.setVisibility(View.GONE);
	}
	
	@Override
	public void onLoadingCancelled(String imageUri, View view){}
}
