/*
 * Dialog button handler that asks the activity to show the managed dialog with id 200.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class ShowDialogClickListener implements DialogInterface.OnClickListener {
	
	private ConnectingTaskActivity activity;
	
	ShowDialogClickListener(ConnectingTaskActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.showDialog(200);
	}
};
