/*
 * Public references to one row's name, comment, time, photo and frame views, all null until
 * assigned.
 */
package com.selmetia.model;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class RowViewHolder {
	public TextView nameText;
	public TextView commentText;
	public FrameLayout frameLayout;
	public ImageView photoImage;
    public TextView timeText;

}
