/*
 * Holds a chat row's child views, found once in newView and reused in bindView.
 */
package com.selmetia.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ChatThreadViewHolder {

	ImageView avatar;
	TextView name;
	TextView lastMessage;
	TextView time;
	TextView msgCounter;
	TextView blockLabel;

}
