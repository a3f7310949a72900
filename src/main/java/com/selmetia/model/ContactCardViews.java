package com.selmetia.model;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetia.util.SquareFrameLayout;

public class ContactCardViews {
	public SquareFrameLayout cardFrame;
	public TextView titleText;
	public TextView subtitleText;
	public FrameLayout badgeFrame;
	public TextView countText;
	public ImageView avatarImage;
	public ImageView arrowIcon;
	public ImageView statusIcon;
	public TextView messageText;
	public TextView timeText;
	public TextView dateText;

}
