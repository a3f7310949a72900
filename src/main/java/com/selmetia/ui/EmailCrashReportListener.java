/*
 * Emails the crash report. It dismisses the dialog, builds an ACTION_SEND intent to the configured
 * admin address with the crash log as the body and the log file attached, starts it, and then
 * finishes the crash screen.
 */
package com.selmetia.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selmetia.R;
import com.selmetia.network.AppConfig;
import com.selmetia.util.StorageUtil;

import java.io.File;

class EmailCrashReportListener implements android.content.DialogInterface.OnClickListener{

	final HandleExceptionScreen screen;
	
	EmailCrashReportListener(HandleExceptionScreen screen){
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		Intent email = new Intent(Intent.ACTION_SEND);

        email.setType("plain/text");
        // EXTRA_EMAIL expects a String array, even for one recipient.
        email.putExtra(Intent.EXTRA_EMAIL,
                new String[]{AppConfig.adminEmail});
        email.putExtra(Intent.EXTRA_SUBJECT, screen.getString(
                R.string.lbl_crash_email_subject));
        email.putExtra(Intent.EXTRA_TEXT, screen.crashLog);
        // The log file is attached as a file URI without checking that it exists.
        email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(StorageUtil.getLogsDir(), "hafa-logs.txt")));
        
        screen.startActivity(email);
        
        // finish follows startActivity, so the crash screen closes once the send intent has been
        // started.
        screen.finish();

	}
}
