/*
 * Shows a short toast for the given activity and message when run. ToastUtil posts it to the UI
 * thread when called from other threads.
 */
package com.selmetia.util;

import android.app.Activity;
import android.widget.Toast;

class ToastRunnable implements Runnable {

    private final Activity activity;
    private final String message;

    ToastRunnable(Activity pActivity, String pMessage) {
        this.activity = pActivity;
        this.message = pMessage;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
