/*
 * Shows a crash dialog to the user and ends the app process once the screen goes away. On create
 * it reads the "crash_log" text from the launching intent's extras and builds an alert. OK goes to
 * EmailCrashReportListener and Cancel to CrashDismissListener, and each gets this activity. When
 * the activity is destroyed, it looks up the running process whose name matches the package and
 * kills it.
 */
package com.selmetia.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;

import com.selmetia.R;

import java.util.List;

public class HandleExceptionScreen extends Activity {

	String crashLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Kept in a field rather than a local, so it outlives onCreate.
		crashLog = extras.getString("crash_log");
		showCrashDialog();

	}

	private void showCrashDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.hf_ttl_app_crashed));
		alert.setMessage(getString(R.string.hf_ttl_crash_message));

		alert.setPositiveButton(getString(R.string.hf_lbl_ok),
				new EmailCrashReportListener(this));

		alert.setNegativeButton(getString(R.string.hf_lbl_cancel),
				new CrashDismissListener(this));
		alert.create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every destroy of this screen ends the app process, whichever button closed the dialog.
		locateAndKillProcess();
	}

	/**
	 * locates and kills the app process
	 */
	private void locateAndKillProcess() {
		ActivityManager mng = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lst = mng
				.getRunningAppProcesses();
		// Stays -1 when no running process has the package's name; if several entries match, the
		// last match's pid wins.
		int pid = -1;
		for (int i = 0; i < lst.size(); i++) {
			ActivityManager.RunningAppProcessInfo inf = lst.get(i);
			if (inf.processName.equalsIgnoreCase(this.getPackageName())) {
				pid = inf.pid;
			}
		}
		android.os.Process.killProcess(pid);
	}
}
