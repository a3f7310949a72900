/*
 * Runnable posted by DownloadCallback after a failed download; it holds its callback but acts only
 * by hiding the row's progress bar.
 */
package com.selmetia.adapter;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressOnDownloadError implements Runnable
{
	final DownloadCallback parent;

	private final ProgressBar progressBar;

	HideProgressOnDownloadError(DownloadCallback parent, ProgressBar progressBar)
	{
		this.parent = parent;
		this.progressBar = progressBar;
	}

	@Override
	public void run()
	{
		progressBar.setVisibility(View.GONE);
	}

}
