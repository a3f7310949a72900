/*
 * Runnable posted by ImageLoadCallback when an image load fails; running it hides the row's
 * progress bar on the UI thread.
 */
package com.selmetia.adapter;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressOnLoadFailed implements Runnable
{
	final ImageLoadCallback parent;

	private final ProgressBar progressBar;

	HideProgressOnLoadFailed(ImageLoadCallback imageLoadCallback, ProgressBar progressBar)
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
