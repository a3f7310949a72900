/*
 * newView fills every field once and stores the holder as the row view's tag. bindView reads it
 * back and shows either the my* or the user* member of each pair, chosen by message direction.
 */
package com.selmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
Holds the views of one chat row.
 */
class ViewHolder {

	LinearLayout myChatRow, userChatRow;
	public ImageView myPreview, userPreview;
	public ImageView userVideoPreview, myVideoPreview;
	ProgressBar myProgress, userProgress;
	TextView myMessage, userMessage;
	TextView myChatTime, userChatTime;
	ImageView myPic, userPic, myChatStatus;
	View dateHeader;
	TextView dateText;
}
