/*
 * Plays a decoded GIF on a worker thread. For each frame it stores the frame on the view, posts
 * the view's draw runnable and sleeps for that frame's delay, repeating by the loop count while
 * the view is running.
 */
package com.selmetia.ui;

class GifAnimationRunnable implements Runnable {

	final GifDecoderView view;
	
	GifAnimationRunnable(GifDecoderView view){
		this.view = view;
	}
	
	public void run() {
		int frameCount = view.decoder.getFrameCount();
		int loopCount = view.decoder.getLoopCount();
		int repetitionCounter = 0;
		do {
			for (int i = 0; i < frameCount&&view.running; i++) {
				view.currentFrame = view.decoder.getFrame(i);
				int delay = view.decoder.getDelay(i);
				view.handler.post(view.drawRunnable);
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// With a loop count of 0 the counter stays at 0, and 0 <= 0 loops until running is
			// false. A count of 2 gives three passes (counter 1, 2, then 3 stops).
			if (loopCount != 0)
			{
				repetitionCounter++;
			}
		} while (view.running && repetitionCounter <= loopCount);
		// This final post lets the draw runnable react after playback stops.
		view.handler.post(view.drawRunnable);
	}

}
