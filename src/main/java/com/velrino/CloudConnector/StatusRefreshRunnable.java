package com.velrino.CloudConnector;

final class StatusRefreshRunnable implements Runnable {
	private ConnectingTaskActivity activity;
	
	StatusRefreshRunnable(ConnectingTaskActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * password is read when the runnable runs, not when it was created.
	 */
	public void run() {
		activity.prepareVpnAndConnect(activity.password);
	}
};
