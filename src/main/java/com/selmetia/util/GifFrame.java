package com.selmetia.util;

import android.graphics.Bitmap;

class GifFrame {
	
	// Display duration in milliseconds
	public int delay;
	// The image data for this frame
	public Bitmap image;

	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
	}
}
