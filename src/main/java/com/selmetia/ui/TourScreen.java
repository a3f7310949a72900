/*
 * Image tour. Each tap on the image shows the next tour drawable; after the last image, the next
 * tap finishes the tour and opens the home screen. Skip and Next both open the invite screen. A
 * finish receiver is registered with the local broadcast manager for "kill_yourself" in onCreate
 * and removed in onDestroy.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.selmetia.R;
import com.selmetia.util.BitmapUtils;

/**
 * Image tour: each tap shows the next image, and the tap after tour_6 ends the tour.
 */
public class TourScreen extends ActionBarActivity {

	/**
	 * Starts at 2, so five taps show tour_2 to tour_6 and leave the index at 7. The sixth tap
	 * matches no case and leaves the resource 0. The index reaches 8, which ends the tour.
	 */
	int tourIndex = 2;

	private BroadcastReceiver finishReceiver = new TourFinishReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour);
		getSupportActionBar().hide();

		// onDestroy unregisters this same receiver instance, so the field must not be replaced in
		// between.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(finishReceiver,
						new IntentFilter("kill_yourself"));
	}

	public void onClickTourImage(View view) {
		ImageView imageView = (ImageView) view;
		int imageResource = 0;
		switch (tourIndex) {
		case 1:
			imageResource = R.drawable.tour_1;
			break;
		case 2:
			imageResource = R.drawable.tour_2;
			break;
		case 3:
			imageResource = R.drawable.tour_3;
			break;
		case 4:
			imageResource = R.drawable.tour_4;
			break;
		case 5:
			imageResource = R.drawable.tour_5;
			break;
		case 6:
			imageResource = R.drawable.tour_6;
			break;

		}
		tourIndex++;
		// When the index reaches 8 (after tour_6) the tour ends and no image is decoded.
		if (tourIndex == 8) {
			finishTour();
		} else {
			// Decoding happens only when the tour goes on, so the unmatched index 7 never reaches
			// this call.
			Bitmap bmp = BitmapUtils.decodeSampledBitmap(null, imageResource,
					-1, -1);
			imageView.setImageBitmap(bmp);
		}
	}

	private void finishTour() {
		finish();
		startActivity(new Intent(getApplicationContext(), HomeScreen.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(finishReceiver);
	}

	/**
	 * Skip finishes before starting the invite screen, while Next starts it first. Both leave this
	 * screen.
	 */
	public void onClickTourSkip(View view) {
		finish();
		startActivity(new Intent(getApplicationContext(), InviteScreen.class));
	}

	public void onClickTourNext(View view) {
		startActivity(new Intent(getApplicationContext(), InviteScreen.class));
		finish();
	}

}
