package com.selmetia.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.c.a.b.a.b_2;
import com.c.a.b.f.a_2;

// Shows the given layout while an image loads and hides it once loaded
class ImageLoadingVisibilityListener implements a_2
{
	private final FrameLayout layout;
	
	ImageLoadingVisibilityListener(FrameLayout layout)
	{
		this.layout = layout;
	}
	
	@Override
	public void a(String imageUri, View view)
	{
		layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Failure and the b callback leave the layout visible.
	 */
	@Override
	public void a(String imageUri, View view, b_2 reason){}
	
	@Override
	public void a(String imageUri, View view, Bitmap bitmap)
	{
		layout.setVisibility(View.GONE);
	}
	
	@Override
	public void b(String imageUri, View view){}
}
