package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * An activity for enrolling a new certificate for certificate-based
 * authentication.
 *
 * Intent extras:
 *		"siteBundle": the site for which we are enrolling.
 *		"regkey": the registration key issued for this site, if available.
 */
public class EnrollActivity extends WithEnrollRenew implements
		View.OnClickListener,
		TextView.OnEditorActionListener {

	private EditText regKeyEdit;
	private EditText passwordEdit;
	private EditText confirmEdit;
	private TextView errorView;
	/**
	 * Site settings, received as a serialized HashMap and kept in the saved instance bundle.
	 */
	private HashMap siteConfig;
	private Dialog progressDialog = null;

	/* Password string */
	private char[] password;

	/* Confirmation string */
	private char[] confirmPassword;

	/* Target file for the enrolled certificate */
	private File certFile;


	/**
	 * Handles a notification and re-enables entering a new registration key.
	 *
	 * @param errorId The result code sent by the creator.
	 * @param actionId The action the code refers to.
	 * @param details Additional details.
	 */
	@Override
	public final void onNotify(int errorId, String actionId, String details) {
		// Enabling the button again lets the user retry with another key after a notification.
		super.onNotify(errorId, actionId, details);

		((Button)findViewById(R.id.enroll_button)).setEnabled(true);
	}


	/**
	 * Called when the user clicks on the cancel button in the progress dialog.
	 * Cancels the enrollment operation.
	 *
	 * @param dialog The progress dialog shown while enrolling.
	 * @param container The cancel option view.
	 * @param which The selected option (0 cancels).
	 */
	@Override
	protected final void onProgressCancel(
			Dialog dialog, View container, int which) {
		// Only option 0 cancels. Any other selection leaves the enrollment running.
		if (which == 0) {
			releaseCommand(false);

			// Entered passwords are overwritten in memory, and all three fields are cleared.
			Utils.wipe(confirmPassword);
			Utils.wipe(password);
			regKeyEdit.setText("");
			if(passwordEdit != null) {
				passwordEdit.setText("");
			}
			if(confirmEdit != null) {
				confirmEdit.setText("");
			}

			TextView progText =
				(TextView)dialog.findViewById(R.id.txtProgressMessageId);
			// The dialog stays open showing the cancelling state until dismissProgress closes it.
			progText.setText("Cancelling...");
			progText.setSingleLine();
			container.setVisibility(View.GONE);

			progText.requestLayout();

			// Kept so dismissProgress can close this dialog later.
			progressDialog = dialog;
		}
	}


	/**
	 * Dismisses the progress dialog kept on cancel and re-enables the enroll
	 * button.
	 */
	final void dismissProgress() {
		// Does nothing unless a cancel left a dialog pending. Only in that case is the button
		// enabled here.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			((Button)findViewById(R.id.enroll_button)).setEnabled(true);
		}
	}


	/**
	 * Handles the press on the enroll button.
	 *
	 * @param view The view that was pressed - the enroll button.
	 */
	@Override
	public void onClick(View view) {
		// The button is disabled first to block repeated presses.
		boolean isDataValid = true;

		((Button)view).setEnabled(false);

		/* Get the registration key from text view */
		String regKey = regKeyEdit.getText().toString();

		/* Determine password requirement from site settings */
		boolean certPassReq =
			("true".equals(siteConfig.get("cert_pass_req")));

		// When no certificate password is required, password is null and is passed to
		// doEnrollOrRenew as null.
		if (certPassReq) {
			/* Get the password from text view */
			password = Utils.concatChars(passwordEdit.getText());

			/* Get the confirmation string */
			confirmPassword = Utils.concatChars(confirmEdit.getText());
		} else {
			password = null;
		}

		// Checks run in this order: key present, password not empty, password equals confirmation,
		// password meets site policy. The first failure shows its message and moves focus.
		if(Utils.isNullOrEmpty(regKeyEdit.getText().toString())) {
			errorView.setText(R.string.no_reg_key);
			errorView.setVisibility(View.VISIBLE);
			regKeyEdit.requestFocus();
			findViewById(R.id.guidance_text).setVisibility(View.GONE);
			isDataValid = false;
		} else if("true".equals(
				siteConfig.get("cert_pass_req"))) {
			/* Check password */
			if(password.length == 0) {
				errorView.setText(R.string.no_password);
				errorView.setVisibility(View.VISIBLE);
				passwordEdit.requestFocus();
				findViewById(R.id.guidance_text).setVisibility(View.GONE);
				isDataValid = false;
			} else if(!Arrays.equals(password, confirmPassword)) {
				errorView.setText(R.string.password_mismatch);
				errorView.setVisibility(View.VISIBLE);
				passwordEdit.requestFocus();
				findViewById(R.id.guidance_text).setVisibility(View.GONE);
				isDataValid = false;
			} else if(!Utils.meetsPasswordPolicy(password, siteConfig)) {
				StringBuilder displayPasswordError = new StringBuilder();
				Resources res = getResources();

				displayPasswordError.append
					(String.format(res.getString(R.string.cert_pass_min_len),
					siteConfig.get("cert_pass_min_len")));
				if ("true".
					equals(siteConfig.get("cert_pass_alphanum"))) {
            		displayPasswordError.append
						(res.getString(R.string.cert_pass_alphanum));
            		displayPasswordError.append('\n');
				}
				if(Integer.decode((String)siteConfig.
						get("cert_pass_min_complex")) > 0) {
					displayPasswordError.append(String.format(
						res.getString(R.string.cert_pass_min_complex),
						siteConfig.get("cert_pass_min_complex")));
					displayPasswordError.append('\n');
				}
				errorView.setText(displayPasswordError.toString());
				errorView.setVisibility(View.VISIBLE);
				passwordEdit.requestFocus();
				findViewById(R.id.guidance_text).setVisibility(View.GONE);
				isDataValid = false;
			} else {
				/* If we got everything, show the guidance text */
				findViewById(R.id.guidance_text).setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
			}
		} else {
			/* If we got everything, show the guidance text */
			findViewById(R.id.guidance_text).setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
		}

		if (isDataValid) {
			// The key file's parent directory is created if missing. If that fails, an error
			// dialog is shown and the button is enabled again.
			File dirFile =
				new File(certFile.getParentFile().getAbsolutePath());
			if (!dirFile.exists() && !dirFile.mkdirs()) {
				Logger.
					error("In Enroll: couldn't create path = " +
						dirFile.getAbsolutePath());
				errorMessage = "Error on file system";
				showDialog(DialogId.ERROR.code);
				((Button)view).setEnabled(true);
			} else {
				String serverAddress = (String)
					siteConfig.get("host");
				String serverPort = (String)
					siteConfig.get("port");
				String fingerprintIn = (String)
					siteConfig.get("fingerprint");
				String acceptCnIn = (String)
					siteConfig.get("cn");
				String additionalCaIn = (String)
					siteConfig.get("cacert");
				String cloudName = (String)
					siteConfig.get("cloud");

				/* Hide the keyboard */
				InputMethodManager imm = (InputMethodManager)
					getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
					regKeyEdit.getWindowToken(), 0);

				/* Send off the enroll command */
				doEnrollOrRenew(regKey, certFile.getAbsolutePath(), password,
						serverAddress, serverPort, fingerprintIn, acceptCnIn,
						additionalCaIn, cloudName, certPassReq, true);
			}
		} else {
			// After a validation error the button is enabled again for another try.
			((Button)view).setEnabled(true);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent myIntent = getIntent();

		// The site comes from the saved bundle after recreation, otherwise from the intent. The
		// registration key is always read from the intent.
		if (savedInstanceState != null) {
			siteConfig =
				(HashMap)savedInstanceState.getSerializable("siteBundle");
		} else {
			/* Retrieve the site for which we need to enroll */
			siteConfig =
				(HashMap)myIntent.getSerializableExtra("siteBundle");
		}

		/* Check for errors */
		if (siteConfig == null) {
			// With no site, no layout is set and the view fields stay null.
			Logger.error("No site was received by intent for enroll activity");
		} else {
			/* Randomize a UUID for the filename where we will store the
			 * certificate
			 */
			String certName = UUID.randomUUID().toString();

			/* See if we got a registration key from intent */
			String regKey = myIntent.getStringExtra("regkey");

			// Start as empty arrays so the password fields are not null before the first enroll
			// press.
			password = new char[0];
			confirmPassword = new char[0];

			/* Set target path for private key file */
			certFile = new File(Utils.getKeyFilePath(this, certName));

			setContentView(R.layout.enroll_layout);

			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			Button enrollButton = (Button)findViewById(R.id.enroll_button);
			enrollButton.setOnClickListener(this);

			TextView siteTitleView = (TextView)findViewById(R.id.site_title);
			siteTitleView.setText(getText(R.string.site_title) + " " +
					(String)siteConfig.get("name"));

			regKeyEdit = (EditText)findViewById(R.id.reg_key);
			passwordEdit = (EditText)findViewById(R.id.reenroll_password);
			regKeyEdit.setText(regKey);

			if(Utils.isNullOrEmpty(regKey)) {
				/* Get focus to the registration key text field */
				regKeyEdit.requestFocus();
				TextView guide = (TextView)
					findViewById(R.id.guidance_text);
				guide.setText(R.string.enter_reg_key);
			}

            /* Initialize error view and hide it */
			errorView = (TextView)findViewById(R.id.reenroll_error_text);
			errorView.setVisibility(View.GONE);

			// When a password is required and a key was given, focus moves to the password field.
			// The confirm field submits on its keyboard action.
			if("true".
					equals(siteConfig.get("cert_pass_req"))) {
				if (!Utils.isNullOrEmpty(regKey)) {
					/* Get focus to the password field */
					passwordEdit.requestFocus();
					TextView guide = (TextView)
						findViewById(R.id.guidance_text);
					guide.setText(R.string.enter_password);
				}

				confirmEdit = (EditText)findViewById(R.id.reenroll_confirm);
				confirmEdit.setOnEditorActionListener(this);
			} else {
				// With no password requirement the key field submits with Go. A key supplied by
				// the intent starts enrollment at once.
				findViewById(R.id.reenroll_password_label).
					setVisibility(View.GONE);
				findViewById(R.id.reenroll_confirm_label).setVisibility(View.GONE);
				TextView guide = (TextView)findViewById(R.id.guidance_text);
				guide.setText(R.string.press_enroll);
				regKeyEdit.setOnEditorActionListener(this);
				regKeyEdit.setImeOptions(EditorInfo.IME_ACTION_GO);

				if (!Utils.isNullOrEmpty(regKey)) {
					enrollButton.performClick();
				}
			}
		}
	}


	/**
	 * Called when the activity is destroyed to wipe any sensitive data.
	 */
	@Override
	protected void onDestroy() {
		// Password characters are overwritten before the activity goes away.
		Utils.wipe(password);
		Utils.wipe(confirmPassword);

		super.onDestroy();
	}


	/**
	 * A keyboard action on the confirm field presses enroll. So does one on the key field, but
	 * only when cert_pass_req is not "true", as when onCreate gave it this listener. Only
	 * key-down events count, so one Enter press triggers once.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean done = false;

		switch (v.getId()) {
		case R.id.reenroll_confirm:
		case R.id.reg_key:
			if(v.getId() == R.id.reenroll_confirm ||
					(v.getId() == R.id.reg_key &&
					!"true".
					equals(siteConfig.get("cert_pass_req")))) {
				if (event != null &&
					(event.getAction() != KeyEvent.ACTION_DOWN)) {
					break;
				}

            	done = true;
				findViewById(R.id.enroll_button).performClick();
			}
		}

        return done;
	}


	/**
	 * Called when an item is selected from one of the menus.
	 *
	 * @param item The selected item.
	 *
	 * @return Return false to allow normal menu processing to proceed, true to
	 * consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);

		}

		return handled;
	}


	/**
	 * Saves the site and the entered registration key.
	 *
	 * @param savedInstanceState Bundle for saving the state of the activity.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		// Saved so a recreated activity can restore the site without the intent.
		savedInstanceState.putSerializable("siteBundle", siteConfig);
		savedInstanceState.putString(
			"regkey", regKeyEdit.getText().toString());
	}
}
