/*
 * Shows a short toast from any thread. It shows the toast directly on the main looper, or
 * otherwise posts a ToastRunnable through runOnUiThread. A null activity shows nothing.
 */
package com.selmetia.util;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(final Activity act, final String msg) {
        if (act != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
            } else {
                act.runOnUiThread(new ToastRunnable(act, msg));
            }
        }
    }
}
