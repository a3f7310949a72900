package com.selmetia.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * class to hold the views of the nearby user view
 * 
 *
 */
class NearbyFriendViewHolder {
    /**
     * Filled once per inflated row and kept as its tag, so later binds need no findViewById.
     */
    ImageView picture;
    ImageView frame;
    ImageView onlineIcon;
    TextView distanceText;
}
