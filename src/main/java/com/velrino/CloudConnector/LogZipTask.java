/*
 * Zips the app's log files into the activity's logFile on a background thread, then offers the zip
 * for sending. onPreExecute shows progress, doInBackground runs zipLogs, and onPostExecute
 * dismisses the progress and either shows an error or opens a share chooser and closes the
 * activity. storageUnavailable is set on the worker thread and read in onPostExecute to choose the
 * error text.
 */
package com.velrino.CloudConnector;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class LogZipTask extends AsyncTask {

    private SendLogActivity activity;
    private boolean storageUnavailable;

    LogZipTask(SendLogActivity activity) {
        this.activity = activity;
    }

    private Boolean zipLogs() {

    	Boolean result = false;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        InputStream fi = null;
    	// Read before the try, so the finally block restores the right state even when the method
    	// returns early because storage is missing.
    	boolean ldEnabled = Logger.isEnabled();
        try {

            final String state = Environment.getExternalStorageState();

            // Only a fully mounted medium passes; a read-only mount is reported as unavailable.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                // we can neither read nor write the media
                storageUnavailable = true;
                return result;
            }

            String basePath = activity.getExternalFilesDir(null).toString() + "/AppLog/";

            // The zip always starts from an empty logFile, which is also marked for deletion when
            // the VM exits.
            activity.logFile.delete();

            activity.logFile.createNewFile();
            activity.logFile.deleteOnExit();

            ldEnabled = Logger.isEnabled();
            Logger.setEnabled(false); //temporarily turn log.d off

            dest = new FileOutputStream(activity.logFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[4096];
            int count;

            String[] filenames = {
            		"logfile1.txt",
            		"logfile2.txt"
            };

            for (String filename : filenames) {
            	File f = new File(basePath, filename);
            	// A missing file has length 0, so it is skipped like an empty one.
            	if (f.length() > 0) { // zip only non-empty files
	                fi = new FileInputStream(f);
	                ZipEntry entry = new ZipEntry(filename);
	                out.putNextEntry(entry);
	
	                // Copies in 4096-byte chunks until read returns -1 at end of file.
	                while ((count = fi.read(data)) >= 0)
	                    out.write(data, 0, count);
	
	                out.flush();
	                out.closeEntry();
	                fi.close();
            	}
            }

            // Set even when no file had content, in which case the zip has no entries.
            result = true;
        }
        catch (Exception e) {
        	// Any exception leaves result false, which onPostExecute reports as a zip failure.
        	Log.d("NEMO", "exception", e);
        }
        finally {
            Logger.setEnabled(ldEnabled); //restore logging state
            if (dest != null) {
                try {
                    dest.flush();
                }
                catch (IOException e) {
                    Logger.error("Failed to flush file", e);
                }
            }
            try {
                if (out != null)
                    out.close(); // this will also close dest
            }
            catch (IOException e) {/* ignore */}
            try {
                if (fi != null)
                    fi.close();
            }
            catch (IOException e) {/* ignore */}
        }
        return result;
    }

    @Override  //WORKER THREAD
    protected Object doInBackground(Object[] arg0) {
        return zipLogs();
    }

    @Override
    protected void onPostExecute(Object result) {

        // zipLogs starts from false and never returns null, so this unboxing cannot fail.
        Boolean zipOk = (Boolean)result;
        activity.dismissProgress();

        if (!zipOk) {
            int errId = storageUnavailable ? R.string.msg_storage_unavailable_2131361905 : R.string.msg_zip_fail_2131361906;
            activity.showError(activity.getString(errId));
        }
        else {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("application/zip");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug logs from " + activity.getString(R.string.app_name));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,    "Debug logs from " + activity.getString(R.string.app_name));
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(activity.logFile));

            try {
                activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.email_logs)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "Failed to send logs: " + e.toString(), Toast.LENGTH_LONG).show();
            }

            // Runs whether or not a chooser could be started.
            activity.finish();
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; the progress shown here is dismissed in
        // onPostExecute.
        storageUnavailable = false;
        activity.showProgress(activity.getString(R.string.please_wait_2131361904));
    }
}
