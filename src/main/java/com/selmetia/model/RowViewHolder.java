package com.selmetia.model;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class RowViewHolder {
	public TextView nameText;
	public TextView statusText;
	public FrameLayout frameLayout;
	public ImageView photoImage;
    public TextView detailText;

}
