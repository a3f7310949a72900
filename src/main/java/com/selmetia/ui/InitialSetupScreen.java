/*
 * Shows a spinning progress wheel while an InitialSetupThread runs. The thread survives
 * configuration changes: it is returned from onRetainCustomNonConfigurationInstance, and a
 * re-created screen sets the thread's screen field to itself instead of starting a new thread.
 */
package com.selmetia.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.selmetia.R;
import com.selmetia.widgets.ProgressWheel;

public class InitialSetupScreen extends ActionBarActivity {

	// UI elements
	ProgressWheel progressWheel = null;
	InitialSetupThread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_initial_setup);
		getSupportActionBar().hide();

		progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);
		progressWheel.startSpinning();

		// A screen made anew (e.g. on rotation) takes over the running thread instead of starting
		// another one.
		thread = (InitialSetupThread) getLastCustomNonConfigurationInstance();
		if (thread == null) {
			thread = new InitialSetupThread(this);
			thread.start();
		} else {
			// Points the retained thread's screen field at this new activity instance.
			thread.screen = this;
		}

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return thread;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
