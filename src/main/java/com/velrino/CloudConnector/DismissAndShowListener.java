package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class DismissAndShowListener implements DialogInterface.OnClickListener {

	private ConnectingTaskActivity activity;
	
    DismissAndShowListener(ConnectingTaskActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		// The active dialog is cleared before certChangeDialog is shown, so the activity stops
		// tracking the dismissed one.
		activity.setActiveDialog(null);
		activity.certChangeDialog.show();
	}
}
