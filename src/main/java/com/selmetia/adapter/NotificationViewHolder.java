/*
 * Holds one notification row's views, built in newView and kept as the row's tag for bindView.
 */
package com.selmetia.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class NotificationViewHolder {
    TextView nameText = null;
    ImageView avatar = null;
    TextView addButton = null;
    TextView denyButton = null;
    TextView messageText = null;
}
