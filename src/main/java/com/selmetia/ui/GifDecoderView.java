/*
 * An ImageView that plays an animated GIF from the app's assets; the activities here use it as a
 * loading indicator. init opens the asset named by gifPath, taken from the gifPath attribute or
 * "preloader.gif" by default, and reads it into a GifDecoder. play reloads the file when the asset
 * name changes, sets running, and starts a thread with GifAnimationRunnable. stop clears running
 * and posts drawRunnable to the handler. The running flag is shared between the caller's thread
 * and the animation thread.
 */
package com.selmetia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selmetia.R;
import com.selmetia.util.GifDecoder;
import com.selmetia.util.Logger;

import java.io.InputStream;

public class GifDecoderView extends ImageView {

	private Context context;

	public GifDecoderView(Context context) {
		super(context);
		this.context = context;
		init(null);
	}

	public GifDecoderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(attrs);
	}

	public GifDecoderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(attrs);
	}

	String gifPath = "preloader.gif";
	boolean running = false;
	boolean replaceWithRefresh = false;
	GifDecoder decoder = null;
	Bitmap currentFrame;

	private void init(AttributeSet attrs) {

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.GifPlayer, 0, 0);
			// without the attribute the default path stays
			if (a.hasValue(R.styleable.GifPlayer_gifPath))
				gifPath = a.getString(R.styleable.GifPlayer_gifPath);
			a.recycle();
		}

		InputStream inFile = null;
		try {
			inFile = context.getAssets().open(gifPath);
		} catch (Exception e) {

		}

		decoder = new GifDecoder();
		decoder.read(inFile);

	}

	public void play(String asset) {

		// another asset than the one loaded is read anew
		boolean otherAsset = !asset.equals(gifPath);
		gifPath = asset;
		Logger.logInfo("playing gif:" + gifPath);
		if (decoder == null || otherAsset) {
			init(null);
		}
		running = true;
		// Each call starts another thread, so callers check isPlaying first when they may call it
		// twice.
		new Thread(new GifAnimationRunnable(this)).start();

	}

	/**
	 * Created on the thread that builds the view, so drawRunnable runs there and not on the
	 * animation thread.
	 */
	final Handler handler = new Handler();
	final Runnable drawRunnable = new GifFrameDrawRunnable(this);

	public void stop() {
		Logger.logInfo("stopping gif:" + gifPath);
		running = false;
		// The final frame is drawn through the handler, not on the caller's stack.
		handler.post(drawRunnable);
	}

	public boolean isPlaying() {
		return running;
	}

	public void setReplaceWithRefresh(boolean replace) {
		this.replaceWithRefresh = replace;
	}
}
