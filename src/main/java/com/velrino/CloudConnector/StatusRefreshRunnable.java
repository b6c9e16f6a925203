package com.velrino.CloudConnector;

final class StatusRefreshRunnable implements Runnable {
	private ConnectingTaskActivity activity;
	
	StatusRefreshRunnable(ConnectingTaskActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * password and siteId are read when the runnable runs, not when it was created.
	 */
	public void run() {
		activity.updateStatus(activity.password, activity.siteId);
	}
};
