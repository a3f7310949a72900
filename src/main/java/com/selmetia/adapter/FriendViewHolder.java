/*
 * Caches friend-row views found in newView for reuse in bindView.
 */
package com.selmetia.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class FriendViewHolder {
	ImageView avatar;
	TextView name;
	ImageView presence;
	TextView blockLabel;

}
