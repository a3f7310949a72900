/*
 * Bridges a FileDownloader result back to one media row. On success it passes the saved path as a
 * file URI to ChatAdapter.loadImage. On failure it only hides the row's progress bar.
 */
package com.selmetia.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selmetia.listners.StringResultListener;
import com.selmetia.util.Logger;

/**
 * Receives FileDownloader results for one media row.
 */
class DownloadCallback implements StringResultListener
{
	final ChatAdapter adapter;

	private final ProgressBar progressBar;

	private final ImageView imageView;

	DownloadCallback(ChatAdapter adapter, ProgressBar progressBar, ImageView imageView)
	{
		this.adapter = adapter;
		this.progressBar = progressBar;
		this.imageView = imageView;
	}

	@Override
	public void onFailed()
	{
		Logger.logInfo("<<<===Download Error");
		// Posted so that the visibility change runs on the progress bar's UI thread.
		progressBar.post(new HideProgressOnDownloadError(this, progressBar));
	}

	@Override
	public void onResult(String path)
	{
		Logger.logInfo("<<<===Download Complete");
		adapter.loadImage("file://" + path, imageView, progressBar);
	}

}
