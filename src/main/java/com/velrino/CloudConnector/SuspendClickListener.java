/*
 * Forwards a click on the suspend screen's button to the static
 * CloudSuspendActivity.onSuspendClicked, passing the activity given at construction.
 */
package com.velrino.CloudConnector;

import android.view.View;

/**
 * Suspend button of the cloud suspend screen.
 */
final class SuspendClickListener implements View.OnClickListener {
	private CloudSuspendActivity activity;

	SuspendClickListener(CloudSuspendActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		CloudSuspendActivity.onSuspendClicked(activity);
	}
}
