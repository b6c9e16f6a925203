package com.velrino.CloudConnector;

import android.content.DialogInterface;

/**
 * Closes the suspend confirmation dialog.
 */
final class DialogCancelListener implements DialogInterface.OnClickListener {

	/**
	 * The activity is ignored. The button only closes the dialog.
	 */
	DialogCancelListener(CloudSuspendActivity activity) {}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
