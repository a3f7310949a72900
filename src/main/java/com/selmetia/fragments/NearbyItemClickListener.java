/*
 * Opens the profile of the tapped grid cell's user: the position indexes visibleUsers, the
 * adapter's list, so the username and distance match the cell shown, and openUser picks the
 * profile screen.
 */
package com.selmetia.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.selmetia.util.Logger;

class NearbyItemClickListener implements OnItemClickListener {
	final NearbyFilterFragment fragment;

	NearbyItemClickListener(NearbyFilterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		String fullUsername = fragment.visibleUsers.get(position).number;
		String distance = fragment.visibleUsers.get(position).distance; 
		Logger.logInfo("Nearby friend clicked: " + fullUsername);
		fragment.openUser(fullUsername, distance);
	}

}
