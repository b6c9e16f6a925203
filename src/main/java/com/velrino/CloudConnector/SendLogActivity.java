/*
 * Zips the application log into a time-stamped file in the app's external files directory, using a
 * background LogZipTask started in onCreate. The task reference and progress dialog are kept so
 * onPause can cancel the task and dismiss the dialog whenever the activity leaves the foreground;
 * errors are shown in an alert whose OK button goes to SendLogFinishListener.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SendLogActivity extends Activity {
	private ProgressDialog progressDialog;
	private LogZipTask zipTask;
	File logFile;

	/**
	 * Gets the application version, returns "?" on exceptions.
	 */
	public static String getAppVersion(Context context) {
		String version = "?";

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// versionName is returned as is; only a missing package falls back to "?".
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		return version;
	}

	/**
	 * Dismiss the progress dialog if still on screen.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// Cleared so a second call does nothing.
			progressDialog = null;
		}
	}// dismissProgress

	/**
	 * Cancel the zip task if it is still running
	 */
	final void cancelZipTask() {
		// A pending or finished task is left alone; cancel(true) may interrupt a running one.
		if (zipTask != null && zipTask.getStatus() == AsyncTask.Status.RUNNING) {
			zipTask.cancel(true);
			zipTask = null;
		}
	}// cancelZipTask

	/**
	 * Report an error to the user
	 */
	final void showError(String error) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.error))
				.setMessage(error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok,
						new SendLogFinishListener(this)).show();
	}// showError

	/**
	 * Present a progress dialog
	 */
	final void showProgress(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(msg);
		// Cancelling by back press goes through SendLogCancelListener.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new SendLogCancelListener(this));
		progressDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = getAppVersion(this);
		Log.d("NEMO", "Version: "+version);
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH-mm");
		// The pattern uses HH-mm rather than a colon, and spaces become underscores, giving a name
		// like logfile_<day>_<month>_<year>_<HH-mm>.zip.
		String filenameExtension = sdf.format(new  Date(System.currentTimeMillis())).replace(' ','_');

		logFile = new File(getExternalFilesDir(null).toString(), "logfile_"
				+ filenameExtension + ".zip");
		zipTask = (LogZipTask) new LogZipTask(this)
				.execute(new String[] {  });
	}

	@Override
	protected void onPause() {
		cancelZipTask();
		dismissProgress();
		super.onPause();
	}
}
