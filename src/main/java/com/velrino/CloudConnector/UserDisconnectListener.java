package com.velrino.CloudConnector;

import android.content.DialogInterface;

/**
 * Listener for button click on disconnect dialog.
 */
final class UserDisconnectListener implements DialogInterface.OnClickListener {
	/**
	 * The activity that handles the user disconnect request.
	 */
	private CloudSuspendActivity activity;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the activity that handles the disconnect request
	 */
	UserDisconnectListener(CloudSuspendActivity activity) {
		this.activity = activity;
	}

	/**
	 * When the user wishes to disconnect, we pass the user disconnect request
	 * to the activity.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CloudSuspendActivity.confirmSuspend(activity, RequestCode.CCC_REQUEST_USER_DISCONNECT);
	}// onClick
}
