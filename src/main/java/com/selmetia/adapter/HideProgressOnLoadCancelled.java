/*
 * Runnable posted by ImageLoadCallback when an image load is cancelled; running it hides the row's
 * progress bar on the UI thread.
 */
package com.selmetia.adapter;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressOnLoadCancelled implements Runnable
{
	final ImageLoadCallback parent;

	private final ProgressBar progressBar;

	HideProgressOnLoadCancelled(ImageLoadCallback imageLoadCallback, ProgressBar progressBar)
	{
		parent = imageLoadCallback;
		this.progressBar = progressBar;
	}

	@Override
	public void run()
	{
		progressBar.setVisibility(View.GONE);
	}
}
