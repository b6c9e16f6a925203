/*
 * Dialog button handler that dismisses the dialog, clears the activity's certificate-change dialog
 * reference and starts the disconnect command, marking a request pending only when it starts.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class ContinueClickListener implements DialogInterface.OnClickListener {
	
	private ConnectingTaskActivity activity;
	
	ContinueClickListener(ConnectingTaskActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		activity.certChangeDialog = null;
		if(activity.startCommand(R.string.disconnecting,R.string.disconnect_failed,0,21, true,null, false))
			activity.setRequestPending(true);
	}
}
