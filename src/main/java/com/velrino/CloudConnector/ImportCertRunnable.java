package com.velrino.CloudConnector;

/**
 * A runnable that adds a found certificate path to the found files and
 * notifies the adapter on the UI thread.
 */
final class ImportCertRunnable implements Runnable {
	/**
	 * Carries one found path. FileSearchTask posts it with runOnUiThread, so run executes on the
	 * UI thread.
	 */
	private FileSearchTask task;

	/* The path to add on the UI thread */
	private String path;

	ImportCertRunnable(FileSearchTask task, String path) {
		this.task = task;
		this.path = path;
	}

	@Override
	public final void run() {
		/* Send it for adding to found certs in search files task */
		task.addFoundFiles(path);
	}
}
