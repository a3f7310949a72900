/*
 * Terms screen. After creation it starts TcLoadRunnable on a new thread with the text view. The
 * action bar menu holds a GIF loader view that plays while the loading flag is true and stops
 * otherwise. updateLoader applies the same rule to the current loader. Accept finishes the screen
 * and opens the home screen.
 */
package com.selmetia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selmetia.R;

public class TCScreen extends ActionBarActivity {
	private final String url = "tc.html";
	GifDecoderView loader = null;
	/**
	 * Starts true, so the loader plays when the menu is first created.
	 */
	boolean loading = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc);
		getSupportActionBar().setTitle(getString(R.string.ttl_tc));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TextView tvTC = (TextView) findViewById(R.id.tvTC);

		// Runs in onPostCreate, after setContentView in onCreate, so tvTC already exists.
		new Thread(new TcLoadRunnable(this, tvTC)).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps repeated menu creation from adding duplicate items.
		menu.clear();

		getMenuInflater().inflate(R.menu.menu_tc, menu);
		attachLoader(menu);

		return true;
	}

	private void attachLoader(final Menu menu) {
		final MenuItem loaderItem = menu.findItem(R.id.id_menu_loader);
		View actionView = MenuItemCompat.getActionView(loaderItem);
		// With no action view, the loader keeps its earlier value, which is null before the first
		// successful attach.
		if (actionView != null) {
			loader = (GifDecoderView) actionView
					.findViewById(R.id.ivABLoader);
			loader.setReplaceWithRefresh(false);

			if (loader != null && loading) {
				loader.play("preloader.gif");
			} else {
				if (loader != null && !loading) {
					loader.stop();
				}
			}
		}
	}

	/**
	 * Starts or stops the loader animation according to the loading state.
	 */

	final void updateLoader() {
		// Does nothing while the loader is null, that is, before the menu has attached it.
		if (loader != null && loading) {
			loader.play("preloader.gif");
		} else if (loader != null && !loading) {
			loader.stop();
		}
	}

	public void onClickAccept(View view) {
		finish();
		startActivity(new Intent(getApplicationContext(), HomeScreen.class));
	}

}
