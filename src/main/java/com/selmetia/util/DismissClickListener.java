package com.selmetia.util;

import android.content.DialogInterface;

/**
 * {@link DialogInterface.OnClickListener} implementation which
 * just dismisses the dialog receiving the click.
 */
class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
