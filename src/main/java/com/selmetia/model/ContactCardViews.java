/*
 * Public view references for one card: picture, caption, comment count, loader, time, author,
 * message and location; nothing here sets them, so each starts null.
 */
package com.selmetia.model;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetia.util.SquareFrameLayout;

public class ContactCardViews {
	public SquareFrameLayout pictureFrame;
	public TextView captionText;
	public TextView commentCountText;
	public FrameLayout loaderFrame;
	public TextView timeText;
	public ImageView pictureImage;
	public ImageView moreOptionsIcon;
	public ImageView authorImage;
	public TextView messageText;
	public TextView authorText;
	public TextView locationText;

}
