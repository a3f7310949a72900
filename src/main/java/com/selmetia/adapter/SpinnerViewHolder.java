/*
 * Caches a spinner row's label so recycled views skip the lookup.
 */
package com.selmetia.adapter;

import android.widget.TextView;

class SpinnerViewHolder {
	TextView label;
}
