/*
 * Runnable posted by ImageLoadCallback when an image load completes; running it hides the row's
 * progress bar on the UI thread.
 */
package com.selmetia.adapter;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressOnLoadComplete implements Runnable
{
	final ImageLoadCallback parent;

	private final ProgressBar progressBar;

	HideProgressOnLoadComplete(ImageLoadCallback imageLoadCallback, ProgressBar progressBar)
	{
		this.parent = imageLoadCallback;
		this.progressBar = progressBar;
	}

	@Override
	public void run()
	{
		progressBar.setVisibility(View.GONE);
	}
}
