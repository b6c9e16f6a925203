/*
 * Starts the connect command when run, finishing the activity with a failed result if it cannot
 * start, then stores the held password in the activity's finalMessage.
 */
package com.velrino.CloudConnector;

final class PasswordStoreRunnable implements Runnable {

	private ConnectingTaskActivity activity;
	private char[] password;
	
	PasswordStoreRunnable(ConnectingTaskActivity activity, char[] pass)
	{
		this.activity = activity;
		password = pass;
	}
	
	public void run() {
		if(!activity.startCommand(R.string.connect,R.string.connecting,2,99,false,null, true))
			activity.finishWithResult(false, null, false);
		else
			activity.setRequestPending(true);
        activity.finalMessage = password;
	}
}
