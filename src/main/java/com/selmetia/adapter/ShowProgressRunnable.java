/*
 * Runnable posted by ImageLoadCallback when loading starts; running it makes the row's progress
 * bar visible on the UI thread.
 */
package com.selmetia.adapter;

import android.view.View;
import android.widget.ProgressBar;

class ShowProgressRunnable implements Runnable
{
	final ImageLoadCallback parent;
	private final ProgressBar progressBar;

	ShowProgressRunnable(ImageLoadCallback imageLoadCallback, ProgressBar progressBar)
	{
		parent = imageLoadCallback;
		this.progressBar = progressBar;
	}

	@Override
	public void run()
	{
		progressBar.setVisibility(View.VISIBLE);
	}
}
