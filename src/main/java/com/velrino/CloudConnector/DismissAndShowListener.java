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
		// fingerprintDialog is cleared before certChangeDialog is shown, so the activity stops
		// tracking the dismissed one.
		activity.fingerprintDialog = null;
		activity.certChangeDialog.show();
	}
}
