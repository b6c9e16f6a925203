/*
 * Lets the user renew a site's certificate: onCreate finds the site and its certificate record
 * from the launching intent, and apply (or the password field's editor action) builds the password
 * and calls doEnrollOrRenew with the site's connection details. When no password is required, it
 * is regenerated from the device id and the stored salt. The password array is wiped before each
 * new value and in onDestroy.
 */
package com.velrino.CloudConnector;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * RenewActivity: Cloud Connector certificate renew activity, based on
 * WithEnrollRenew.
 */
public class RenewActivity extends WithEnrollRenew implements View.OnClickListener,
		TextView.OnEditorActionListener {
	private EditText passwordField;
	private TextView errorView;
	private char[] password;
	/**
	 * Certificate record; its cert_pass_req string decides whether a typed password is used, and
	 * cert_pass_salt feeds the generated one.
	 */
	private Map certInfo;
	private File certFile;
	private HashMap siteInfo;
	private int siteId;

	/**
	 * Reads the entered password (or derives it when no password is
	 * required) and starts the renewal.
	 */
	@Override
	public void onClick(View v) {
		boolean passwordRequired, success = true;

		Utils.wipe(password);
		if (certInfo != null) {
			// Any value other than exactly "true" counts as no password required.
			passwordRequired = ((String) certInfo.get("cert_pass_req")).equals("true");
			if (passwordRequired) {// with password
				password = Utils.concatChars(passwordField.getText());
			} else {// no password
				// isNewGeneration false leaves the stored salt bytes unchanged, so the same device
				// id and salt give the same password.
				password = PasswordGenerator.generatePassword(Utils.getDeviceId(this), Utils
						.stringToBytes((String) certInfo
								.get("cert_pass_salt")),
						false);
			}

			// Only a typed password can be empty here; an empty one shows the error, refocuses the
			// field and skips the renewal.
			if (((String) certInfo.get("cert_pass_req"))
					.equals("true") && password.length == 0) {
				errorView.setText(R.string.password_is_missing);
				errorView.setVisibility(TextView.VISIBLE);
				passwordField.requestFocus();
				success = false;
			} else {
				errorView.setVisibility(TextView.GONE);
			}
			if (success) {
				String host = (String) siteInfo
						.get("host");
				String port = (String) siteInfo
						.get("port");
				String fingerprint = (String) siteInfo
						.get("fingerprint");
				String cn = (String) siteInfo
						.get("cn");
				String cacert = (String) siteInfo
						.get("cacert");
				String cloud = (String) siteInfo
						.get("cloud");
				doEnrollOrRenew(null, certFile.getAbsolutePath(), password, host, port,
						fingerprint, cn, cacert, cloud, passwordRequired, false);
			}// if
		} else {
			Logger.info("In RenewActivity: site has P12FILE but I can't find the certificate in the AppManager");
		}
	}// onClick

	/**
	 * Initialize the renew activity: load the site and certificate given by
	 * the calling intent and set up the password views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int certPos;
		Intent intent = getIntent();
		// A siteID extra of zero or more takes priority; only without it is certPos consulted.
		siteId = intent.getIntExtra("siteID", -1);
		if (siteId >= 0) {
			ApplicationManager applicationManager = (ApplicationManager) getApplication();
			siteInfo = (HashMap) applicationManager
					.getSite(siteId);
			certFile = new File((String) siteInfo
					.get("p12file"));
			// Looks up the certificate record by the p12 file path stored on the site.
			certInfo = applicationManager.findCertificate(certFile.getAbsolutePath());
		} else {
			
			certPos = intent.getIntExtra("certPos", -1);
			if (certPos == -1) {
				Logger.info("Niether site index nor certificate index was supplied by intent to RenewActivity!");
				return;
			}// if
			// Without a site id, the currently selected site is used together with the certificate
			// at certPos.
			siteInfo = (HashMap) appManager.getSite(appManager
					.getSelectedSite());
			certInfo = appManager.getCertificate(certPos);
			if (certInfo == null) {
				Logger.info("In RenewActivity: invalid certificate index in intent");
				return;
			}// if
			certFile = new File((String) certInfo
					.get("p12file"));
		}
		password = new char[0];
		setContentView(R.layout.activity_certificate);
		// The password line and caption are hidden when none is required, and passwordField then
		// stays null; onClick reads it only in the required case.
		if (certInfo != null && ((String) certInfo.get("cert_pass_req"))
				.equals("true")) {// with password
			passwordField = ((EditText) findViewById(R.id.certificate_password));
			passwordField.setOnEditorActionListener(this);
		} else {// no password
			findViewById(R.id.certificate_password_line).setVisibility(
					View.GONE);
			findViewById(R.id.password_caption).setVisibility(View.GONE);
		}// else
		errorView = (TextView) findViewById(R.id.certificate_error);
		errorView.setVisibility(TextView.GONE);
		findViewById(R.id.apply).setOnClickListener(this);
	}// onCreate

	/**
	 * Clear sensitive information held in this activity.
	 */
	@Override
	protected void onDestroy() {
		Utils.wipe(password);
		super.onDestroy();
	}// onDestroy

	/**
	 * An editor action on the password field clicks the apply button.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A null event comes from an IME action; a key event counts only on ACTION_DOWN, so one
		// key press does not click apply twice.
		if (v.getId() == R.id.certificate_password
				&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
			((Button) findViewById(R.id.apply)).performClick();
			return true;
		} else {
			return false;
		}
	}// onEditorAction
}
