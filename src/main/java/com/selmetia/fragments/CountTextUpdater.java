/*
 * Shows a prepared count string in a label and makes the label visible; the fragment posts it to
 * the label so both happen on the UI thread.
 */
package com.selmetia.fragments;

import android.view.View;
import android.widget.TextView;

import com.selmetia.util.Helpers;

class CountTextUpdater implements Runnable {
	final NearbyFilterFragment fragment;
	private final TextView countView;
	private final String countText;

	CountTextUpdater(NearbyFilterFragment fragment, TextView countView, String countText) {
		this.fragment = fragment;
		this.countView = countView;
		this.countText = countText;
	}

	@Override
	public void run() {
		countView.setText(countText);
		Helpers.setVisibilityIfChanged(countView, View.VISIBLE);
	}
}
