/*
 * Handles the confirm button of a change-password dialog by checking the typed passwords and
 * re-encrypting the site's p12 certificate from its current password to the new one. After an
 * attempt it closes the dialog, wipes the password arrays and restarts the connect command,
 * passing the outcome as a "continue" flag.
 */
package com.velrino.CloudConnector;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrino.VPN.Certificate;

import java.util.Arrays;
import java.util.Map;

final class ChangePasswordClickListener implements View.OnClickListener {

	private ConnectingTaskActivity activity;
	private Dialog dialog;
	private boolean requireOldPassword;

	ChangePasswordClickListener(ConnectingTaskActivity activity, Dialog dialog, boolean requireOldPassword)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.requireOldPassword = requireOldPassword;
	}

	@Override
	public void onClick(View v) {
		final EditText old_text = ((EditText)dialog.findViewById(R.id.text_edit_password_old)),
				new_text = ((EditText)dialog.findViewById(R.id.text_edit_password_new)),
				replay_text = ((EditText)dialog.findViewById(R.id.text_edit_password_replay));
		final TextView errorText = ((TextView)dialog.findViewById(R.id.text_edit_password_errors));
		char[]
				oldPass = Utils.concatChars(old_text.getText()),
				newPass = Utils.concatChars(new_text.getText()),
				repPass = Utils.concatChars(replay_text.getText());

		// Only an empty old password is rejected here, and this branch returns early, so the new
		// and repeat fields keep their text.
		if(requireOldPassword && oldPass.length == 0) {
			errorText.setText(String.format(activity.getString(R.string.password_cannot_be_empty), "Old password"));
			errorText.setVisibility(View.VISIBLE);
			return;
		} else if(newPass.length <= 0 || !Arrays.equals(repPass,newPass)) {
			errorText.setText(R.string.passwords_no_match);
			errorText.setVisibility(View.VISIBLE);
		} else {
			if(Utils.meetsPasswordPolicy(newPass, activity.siteDetails)) {
				errorText.setVisibility(View.GONE);

				final Map settings = activity.appManager.findCertificate((String) activity.siteDetails.get("p12file"));

				boolean success = true;
				Utils.wipe(repPass);
				char[] certPass;

				// Without a required old password, the certificate password is rebuilt from the
				// device id and the stored salt; an empty result counts as failure below.
				if(requireOldPassword)
					certPass = oldPass;
				else
					certPass = PasswordGenerator.generatePassword(Utils.getDeviceId(activity), Utils.stringToBytes((String) settings.get("cert_pass_salt")), false);

				// The certificate was imported with a known password - we should re-encrypt it with the new password
				if(certPass != null && certPass.length > 0) {
					int rc = Certificate.recode((String) activity.siteDetails.get("p12file"), certPass, newPass);

					// On success the salt is dropped and the certificate is marked as needing a
					// user password, then all settings are saved.
					if(rc == 0) {
						settings.remove("cert_pass_salt");
						settings.put("cert_pass_req", "true");
						activity.appManager.saveAll();
					} else {
						Logger.warn("In ConnectingTaskActivity: failed to re-encrypt the p12 file. rc = " + Integer.toString(rc));
						success = false;
					}
				} else {
					Logger.warn("In ConnectingTaskActivity: certificate salt is invalid for certificate #" + Integer.toString(activity.appManager.findCertIndex((String) activity.siteDetails.get("p12file"))));
					success = false;
				}


				dialog.dismiss();

				Utils.wipe(newPass);
				Utils.wipe(certPass);
				Utils.wipe(oldPass);

				final Bundle vars = new Bundle();
				vars.putBoolean("continue",success);
				// Connect restarts whether or not re-encryption succeeded; success goes along as
				// the continue flag.
				if(activity.startCommand(R.string.connect,R.string.connecting,0,19,false,vars,true))
					activity.setRequestPending(true);
			} else {
				errorText.setText(R.string.password_policy_violation);
				errorText.setVisibility(View.VISIBLE);
			}
		}

		new_text.setText("");
		replay_text.setText("");
	}
}
