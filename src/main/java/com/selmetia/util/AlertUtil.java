package com.selmetia.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.selmetia.R;

public class AlertUtil {

	/**
	 * Shows a dialog with the title, the message and an OK button that closes it.
	 */
	public static void showAlert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(activity.getString(R.string.hf_ok), new DismissClickListener()).show();
	}
}
