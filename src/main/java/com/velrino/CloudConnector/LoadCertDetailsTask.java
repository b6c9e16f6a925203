package com.velrino.CloudConnector;

import android.os.AsyncTask;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * A task that loads the info of the given certificate files that are not yet
 * in the activity's certificate list.
 */
final class LoadCertDetailsTask extends AsyncTask {
	/* Calling activity for context */
	private CertificateListActivity activity;

	LoadCertDetailsTask(CertificateListActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object... certFileIn) {
		// The varargs array is the String[] given to execute, so the cast holds only for String
		// arguments.
		String[] certFiles = (String[])certFileIn;
		String appPath = activity.getFileStreamPath("certs").getAbsolutePath();
		int numCerts = 0;

		Logger.
			info("In LoadCertDetailsFromFiles: got " +
				Integer.toString(certFiles.length) +
				" files to handle");
		for(int j = 0; j < certFiles.length; j++) {
			String fileName = certFiles[j];
			boolean certExistsInList = false;

			// A file is skipped when a listed certificate already points at the same absolute path
			// under the app's certs directory.
			if (activity.certificates != null && !activity.certificates.isEmpty()) {
				for(Map<String, String> cert: activity.certificates) {
					if(cert.get("p12file").equals(
							appPath + File.separator + fileName)) {
						certExistsInList = true;
						break;
					}
				}
			}

			if(!certExistsInList) {
				final Map<String, String> certData =
					Utils.
						getCertInfoFromFile(
							appPath + File.separator + fileName,
							activity.password);
				// Files that yield no certificate info are skipped and not counted. The list the
				// adapter shows changes on the UI thread, before onPostExecute notifies it.
				if(certData != null) {
					activity.runOnUiThread(() -> activity.appManager.addCertificate(certData));
					numCerts += 1;
				}
			}
		}

		return numCerts;
	}


	/**
	 * Refreshes the list, and if the progress dialog was created, dismisses it.
	 *
	 * @param res Result returned by doInBackground (the number of certificates added).
	 */
     @Override
     protected final void onPostExecute(Object res) {
		// On the UI thread, and only when at least one certificate was added, the list is refreshed.
		if ((Integer) res > 0 && activity.adapter != null) {
			activity.updateEmptyView();
			activity.adapter.notifyDataSetChanged();
		}
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			// Cleared so a later run does not dismiss the same dialog again.
			activity.progressDialog = null;
		}
    }
}
