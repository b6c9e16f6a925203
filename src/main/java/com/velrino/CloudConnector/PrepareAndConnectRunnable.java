package com.velrino.CloudConnector;

final class PrepareAndConnectRunnable implements Runnable {
	private ConnectingTaskActivity activity;
	
	PrepareAndConnectRunnable(ConnectingTaskActivity activity)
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
