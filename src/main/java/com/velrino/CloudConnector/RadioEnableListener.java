package com.velrino.CloudConnector;

import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Enables the suspend code input only while the manual option is checked.
 */
final class RadioEnableListener implements RadioGroup.OnCheckedChangeListener {
	private CloudSuspendActivity activity;
	private RadioButton manualButton;

	RadioEnableListener(CloudSuspendActivity activity, RadioButton manualButton) {
		this.activity = activity;
		this.manualButton = manualButton;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.suspendCodeInput.setEnabled(checkedId == manualButton.getId());
	}
}
