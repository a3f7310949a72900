package com.selmetia.ui;

import com.selmetia.R;

class GifFrameDrawRunnable implements Runnable {

	final GifDecoderView view;
	
	GifFrameDrawRunnable(GifDecoderView view){
		this.view = view;
	}
	
		public void run() {
			// Draws only a live, unrecycled frame; once stopped, shows the refresh icon if asked to.
			if (view.currentFrame != null && !view.currentFrame.isRecycled() && view.running) {
				view.setImageBitmap(view.currentFrame);
			} else if (!view.running && view.replaceWithRefresh) {
				view.setImageResource(R.drawable.icon_ab_refresh);
			}
		}
	}
