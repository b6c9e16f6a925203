package com.velrino.CloudConnector;

import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.util.LinkedList;

/**
 * A task that searches the external storage (SD card) recursively, starting
 * from the path specified.
 *
 * Parameters:
 *		Input: the paths to look for (String[])
 *		Intermittent delivery: a path to a PKCS#12 file that has been found
 *		Output: nothing
 */
final class FileSearchTask extends AsyncTask {
	/* Calling activity for context */
	private CertificateListActivity activity;

	FileSearchTask(CertificateListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Adds found PKCS#12 files onto a list and notifies the view so they would
	 * be displayed to the user.
	 *
	 * @param values An array of PKCS#12 files to add.
	 */
	protected final void addFoundFiles(String... values) {
		// Called from ImportCertRunnable and onProgressUpdate. Each found path is appended and the
		// adapter is refreshed.
		for (String f: values) {
            if (activity.importCandidates != null) {
				activity.importCandidates.add(f);
				Logger.info("CertificateListActivity: found certificate '" + f +
					"' to import");
			} else {
				Logger.
					error("CertificateListActivity: search for files task is running " +
						"but initialization didn't take place!");
			}
			if(activity.importAdapter != null) {
				activity.importAdapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	protected final Object doInBackground(Object... paths) {
		// Each start path is walked depth first with an explicit stack instead of recursion.
		// Subdirectories are pushed, and the last one pushed is listed next.
		for(String sPath: (String[])paths) {
			File currFile = new File(sPath);
			LinkedList<String> dirs = new LinkedList<String>();

			while(true) {
				// Cancellation is checked once per directory, before it is listed.
				if(isCancelled()) {
					break;
				}

				File[] filesFound = currFile.listFiles();

				// listFiles returns null for unreadable paths and non-directories, so those are
				// skipped.
				if(filesFound != null) {
					for(File f: filesFound) {
						String path = f.getAbsolutePath();

						if(f.isFile()) {
							/* Files must end in .p12 or .pfx to be identified
							 * as PKCS#12s 
							 */
							if(path.endsWith(".p12") || path.endsWith(".pfx")) {
								// Each match is posted to the UI thread, where the list and
								// adapter are changed.
								activity.runOnUiThread(
									new ImportCertRunnable(this, path));
							}
						} else if(!path.equals(".") && !path.equals("..")) {
							dirs.add(path);
						}
					}
				}

                if(dirs.isEmpty()) {
					break;
				} else {
					String dirStr = dirs.remove(dirs.size()-1);
					currFile = new File(dirStr);
				}
			}
		}

		return null;
	}


	/**
	 * Hides the progress indicator displayed during searching for PKCS#12s,
	 * and warns user if none were found on SD card.
	 *
	 * @param res Result of the task, currently not used (always null).
	 */
     @Override
     protected final void onPostExecute(Object res) {
		// Only when nothing was found is the search dialog replaced by status dialog 101.
		// Otherwise it stays open with the spinner hidden.
		if(activity.importDialog != null) {
			activity.importDialog.findViewById(
				R.id.progress_circle).setVisibility(View.GONE);

			if(activity.importCandidates != null) {
				if(activity.importCandidates.isEmpty()) {
					activity.importDialog.dismiss();
					/* Remove the search dialog and show a status message */
					activity.removeDialog(100);
					activity.alertMessage =
						activity.getString(R.string.no_certificates_found);
					activity.showDialog(101);
					Logger.info("CertificateListActivity: couldn't find certificates on " +
						"SD card to import");
				}
			} else {
				Logger.
					error("CertificateListActivity: search for files finished but " +
						"initialization didn't take place!");
			}
		}
	}


	/**
	 * Handles an update to the list by refreshing the list adapter.
	 *
	 * @param results An array of PKCS#12 files.
	 */
	@Override
	protected final void onProgressUpdate(Object... results) {
		addFoundFiles((String[])results);
	}
}
