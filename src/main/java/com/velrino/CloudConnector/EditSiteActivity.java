package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A preference activity for editing a site.
 */
public class EditSiteActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, TextView.OnEditorActionListener, MessageConstants{
	/**
	 * Its title shows either the chosen certificate's user or the stored auth string.
	 */
	Preference authMethodPref;
	private ListPreference tunnelTypePref;

	private int siteId;

	/* A copy of the site's configuration parameters */
	HashMap siteConfig;

	/* P12 file used to authenticate on this site. If there is one */
	String p12File;

	/* The available auth methods */
	String[] authMethodNames;

	/* The two predefined tunnel types */
	private String[] tunnelNames;

	/* Strings used by controller when the tunnel type changes */
	private static String[] tunTypes = {"snx", "kmp"};

	/* App manager singleton */
	ApplicationManager appManager;

	/* Text views for site data */
	private TextView nameView;
	private TextView hostView;

	/* OK button on password dialog */
	private Button passwordOkButton = null;


	/**
	 * Initializes the activity's layout object.
	 *
	 * @param savedInstanceState The saved instance state bundle.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.site_pref);
		setContentView(R.layout.site_edit_layout);

		appManager = (ApplicationManager)getApplication();

		int tunType = 1;

		Intent myIntent = getIntent();

		/* Site object for this activity */
		siteId = -1;

		// After recreation the site ID comes from the saved bundle, otherwise from the intent.
		// Both default to -1, which the check below rejects.
		if (savedInstanceState != null) {
			siteId = savedInstanceState.getInt("siteID", -1);
			siteConfig = (HashMap)appManager.getSite(siteId);
		} else {
			/* Extract site ID from intent */
			siteId = myIntent.getIntExtra("siteID", -1);
			siteConfig = (HashMap)appManager.getSite(siteId);
		}

		/* Validate given intent */
		if (siteId == -1) {
			// Returning here skips all view, preference and listener setup below.
			Logger.error("No site ID given to EditSiteActivity!");
			finish();
			return;
		}
		if(siteConfig == null) {
			Logger.error("Invalid site ID given to EditSiteActivity!");
			finish();
			return;
		}

		/* Set tunnel type setting */
		String tunTypeSetting = (String)siteConfig.get("tuntype");
		if (tunTypeSetting != null) {
			// Any value other than "snx", including "kmp", selects index 1. A missing value keeps
			// the default 1, so R.array.tunnelTypes needs at least two entries.
			tunType = tunTypeSetting.equals("snx") ? 0 : 1;
		}

		/* Set auth method setting */
		String authStringTag = (String)siteConfig.get("authString");
		// The site's P12 file is kept only when the stored auth string maps to index 0. A non-null
		// p12File later selects the certificate title.
		if(Utils.stringToIndex(authStringTag) == 0) {
			p12File =
				(String)siteConfig.get("p12file");
		} else {
			p12File = null;
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		/* Set views and settings */
		authMethodPref = findPreference("authMethodKey");
		authMethodPref.setOnPreferenceClickListener(
			new AuthMethodClickListener(this));

		authMethodNames = getResources().
			getStringArray(R.array.authMethods);
		tunnelNames = getResources().getStringArray(R.array.tunnelTypes);

        /* Find the widget's view width and set it to some fixed values */
		Display display =
			((WindowManager)getBaseContext().
			getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Display width in pixels, used below to cap the width of the two value views.
		int displayWidth = display.getWidth();

        /* Now set the text views */
        final TextView siteNameLabel =
			(TextView)findViewById(R.id.site_name_label);
		// measure(0, 0) passes unspecified size specs, so the measured width is the label's
		// natural text width before layout.
		siteNameLabel.measure(0, 0);
        final int labelWidth = siteNameLabel.getMeasuredWidth();

        final TextView addressLabel =
			(TextView)findViewById(R.id.site_address_label);
		addressLabel.measure(0, 0);
        final int addressLabelWidth = addressLabel.getMeasuredWidth();

		String address = (String)siteConfig.get("host");
		hostView = (TextView)findViewById(R.id.site_address);
		hostView.setText(address);
		hostView.measure(0, 0);
		// Caps the value at the display width minus its label and a 40-pixel margin. For example,
		// a 720 px display with a 200 px label allows at most 480 px. Shorter text keeps its
		// natural width.
		if (hostView.getMeasuredWidth() > displayWidth -
				addressLabelWidth - 40) {
			hostView.setWidth(displayWidth - addressLabelWidth - 40);
		}

		String name = (String)siteConfig.get("name");
        nameView = (TextView)
			findViewById(R.id.site_name);
        nameView.setText(name);
		nameView.measure(0, 0);
        if (nameView.getMeasuredWidth() > displayWidth - labelWidth -
				40) {
			nameView.
				setWidth(displayWidth - labelWidth - 40);
        }

		/* Authentication method preference */
		if(p12File != null) {
			authMethodPref.setTitle(String.format(
				getResources().getString(R.string.cert_as_str),
				siteConfig.get("certuser")));
		} else {
			authMethodPref.setTitle(
				(String)siteConfig.get("authString"));
		}

		/* Tunnel type preference */
		String tunTypeName = tunnelNames[tunType];
		tunnelTypePref = (ListPreference)findPreference("tunnelTypeKey");
		tunnelTypePref.setTitle(tunTypeName);
		tunnelTypePref.setOnPreferenceChangeListener(this);

		CheckBoxPreference alwaysOnCbPref =
			(CheckBoxPreference)findPreference("alwaysOnKey");
		String alwaysOnStr = (String)
			siteConfig.get("always_on");
		if (alwaysOnCbPref != null) {
			// Not saved to shared preferences. The value lives only in siteConfig as the string
			// "true" or "false", written by onPreferenceChange.
			alwaysOnCbPref.setPersistent(false);
			// Anything but the exact string "true", including a missing key, leaves the box
			// unchecked.
			if ((alwaysOnStr != null) && "true".equals(alwaysOnStr)) {
				alwaysOnCbPref.setChecked(true);
			} else {
				alwaysOnCbPref.setChecked(false);
			}
			alwaysOnCbPref.setOnPreferenceChangeListener(this);
		}

		CheckBoxPreference automaticReconnectCbPref =
			(CheckBoxPreference)
			findPreference("automaticReconnectKey");
		String automaticReconnectStr =
			(String)siteConfig.get("automatic_reconnect");
		if (automaticReconnectCbPref != null) {
			// Same handling as always-on: not persisted, and checked only for the string "true".
			automaticReconnectCbPref.setPersistent(false);
			if ((automaticReconnectStr != null) &&
					"true".equals(automaticReconnectStr)) {
				automaticReconnectCbPref.setChecked(true);
			} else {
				automaticReconnectCbPref.setChecked(false);
			}
			automaticReconnectCbPref.
				setOnPreferenceChangeListener(this);
		}
	}


	/**
	 * Builds the dialog asking the user to set a certificate password.
	 *
	 * @param id The dialog's ID, from the predefined constants list.
	 *
	 * @return The newly created dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// setCancelable(false) stops back presses and outside touches from closing the dialog. Its
		// listeners are attached in onPrepareDialog.
		if (id == DialogId.SET_PASSWORD.code) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View textEntryView = inflater.inflate(
				R.layout.alert_dialog_password, null);
			AlertDialog alertDialog = new AlertDialog.Builder(this).
				setMessage(R.string.set_password).
				setCancelable(false).
				setView(textEntryView).
				create();
			dialog = alertDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	/**
	 * A keyboard action on the password field clicks the dialog's OK button. Only key-down events
	 * count, so one Enter press clicks once. A null event, sent for IME actions, clicks at once.
	 * Returns true only in that case.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean done = false;

		switch (v.getId()) {
		case R.id.certpass:
			if (event != null &&
					(event.getAction() != KeyEvent.ACTION_DOWN)) {
				break;
			}

            done = true;
			passwordOkButton.performClick();
			break;
		}

		return done;
	}


	/**
	 * Called when an item is selected from the options menu.
	 *
	 * @param item The selected item.
	 *
	 * @return Whether the item was handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The action bar's up arrow just closes this activity.
		case android.R.id.home:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);

		}

		return handled;
	}


	/**
	 * Called when a preference value is changed, either programmatically or by
	 * the user.
	 *
	 * @param field A pointer to the preference whose value is changing.
	 * @param newValue The new value to which the preference is changing.
	 *
	 * @return True if the preference was handled here.
	 */
	@Override
	public boolean onPreferenceChange(Preference field, Object newValue) {
		boolean retVal = true;

		// The new value is the chosen entry text. It becomes the title and is mapped to an index
		// into tunTypes, which must be 0 or 1, so "snx" or "kmp" is stored.
		if (tunnelTypePref.getKey().equals(field.getKey())) {
			String name = newValue.toString();
			tunnelTypePref.setTitle(name);
			/* Store the controller's string for the chosen tunnel type */
			int type =
				Utils.tunnelTypeIndex(name);
			siteConfig.put("tuntype", tunTypes[type]);
		} else if ("alwaysOnKey".equals(field.getKey())) {
			// The check box delivers a Boolean. It is stored as "true" or "false", the form
			// onCreate reads back.
			boolean alwaysOnSetting = (Boolean)newValue;

			siteConfig.put(
				"always_on", Boolean.toString(alwaysOnSetting));
		} else if ("automaticReconnectKey".equals(field.getKey())) {
			boolean automaticReconnectSetting = (Boolean)newValue;

			siteConfig.put("automatic_reconnect",
				Boolean.toString(automaticReconnectSetting));
		} else {
			// Returning false rejects the change, so any other preference keeps its old value.
			retVal = false;
		}

		return retVal;
	}


	/**
	 * Called before a dialog is to be shown, so that properties can be set.
	 *
	 * @param id The ID of the dialog.
	 * @param dialog The dialog being prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// Runs before every showing, so the policy text and listeners are rebuilt from the current
		// siteConfig each time.
		if(id == DialogId.SET_PASSWORD.code) {
			TextView msgView =
				(TextView)dialog.findViewById(R.id.password_dlg_msg);
			StringBuilder displayPasswordMsg = new StringBuilder();
			Resources res = getResources();

			displayPasswordMsg.append(res.getString(R.string.set_password));
			displayPasswordMsg.append('\n');
			// The minimum length line always appears. The alphanumeric and complexity lines appear
			// only when the site requires them.
			displayPasswordMsg.append
				(String.format
					(res.getString(R.string.cert_pass_min_len),
					siteConfig.get("cert_pass_min_len")));
			if ("true".
				equals(siteConfig.get("cert_pass_alphanum"))) {
            	displayPasswordMsg.append
					(res.getString(R.string.cert_pass_alphanum));
            	displayPasswordMsg.append('\n');
			}
			if(Integer.decode((String)siteConfig.
					get("cert_pass_min_complex")) > 0) {
				displayPasswordMsg.append(String.format(
					res.getString(R.string.cert_pass_min_complex),
					siteConfig.get("cert_pass_min_complex")));
				displayPasswordMsg.append('\n');
			}
			msgView.setText(displayPasswordMsg.toString());

			EditText pwdField =
				(EditText)dialog.findViewById(R.id.certpass);
			pwdField.setOnEditorActionListener(this);

			// Kept so onEditorAction can click OK from the keyboard.
			passwordOkButton = (Button)dialog.findViewById(R.id.set_password_okbutton);
			if(passwordOkButton != null) {
				passwordOkButton.setOnClickListener
					(new PasswordDialogClickListener(this, dialog));
			}
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}


	/**
	 * Launch the activity to select an auth method from the list.
	 */
	public final void startAuthMethodSelection() {
		Intent chooseAuth =
			new Intent(EditSiteActivity.this, SelectAuthMethodActivity.class);
		// Request code 5 is matched in onActivityResult. Code 4 is used for certificate selection.
		startActivityForResult(chooseAuth, 5);
	}


	/**
	 * Handles the result of choosing an auth method or a certificate for the
	 * activity.
	 *
	 * @param requestCode Request code for the result.
	 * @param resultCode Code returned by the result - OK or CANCELED.
	 * @param data Intent that carried the result data.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
        // Canceled results leave the site unchanged.
        if (resultCode == RESULT_OK) {
			switch(requestCode) {
			/* Certificate selected */
			case 4:
				Map<String, String> cert;

				// -1 means no certificate was chosen, and nothing is written.
				int certIndex = data.getIntExtra("certPos", -1);
				if(certIndex != -1) {
					cert = appManager.getCertificate(certIndex);
					String certType = cert.get("type");
					// A certificate with no type is handled as a PKCS#12 file. A KeyChain
					// certificate is referred to by its alias. An unknown type keeps the previous
					// p12File.
					if (certType == null ||
					    "pkcs#12".equals(certType)) {
						p12File = cert.get("p12file");
					} else if("KeyChain".equals(certType)) {
						p12File = cert.get("alias");
					} else {
						Logger.
							error("In " +
							"EditSiteActivity: unknown certificate type = " +
							certType);
					}

					// If the site needs a certificate password and the chosen certificate has
					// none, the password dialog is shown. The site fields below stay unwritten,
					// though p12File already holds the new choice.
					if("true".
							equals(siteConfig.get("cert_pass_req")) &&
							"false".
							equals(cert.get("cert_pass_req"))) {
						showDialog(DialogId.SET_PASSWORD.code);
						break;
					}

					// The certificate user also becomes the site's login user.
					siteConfig.put("p12file", p12File);
					siteConfig.put("certuser", cert.
						get("certuser"));
					siteConfig.put("user", cert.
						get("certuser"));

					// A file certificate stores auth "c" with list entry 0, and a KeyChain one
					// stores "t" with entry 6. authMethodNames therefore needs at least seven
					// entries.
					if (certType == null ||
					    "pkcs#12".equals(certType)) {
						siteConfig.put("auth",
							"c");
						siteConfig.put("authString",
							authMethodNames[0]);
					} else if("KeyChain".equals(certType)) {
						siteConfig.put("auth",
							"t");
						siteConfig.put("authString",
							authMethodNames[6]);
					}
					authMethodPref.setTitle(
						String.format(
							getResources().getString(R.string.cert_as_str),
							cert.get("certuser")));
				}
				break;

			/* Auth method selected */
			case 5:
				// A missing extra defaults to method 1.
				int chosenMethod =
					data.getIntExtra("chosenAuthMethod", 1);

				String methodStr = Utils.toCertTypeCode(chosenMethod);
				// Certificate auth is not stored yet. It is written only once a certificate
				// arrives under request code 4.
				if (methodStr.equals("c")) {
					/* For certificate authentication, let the user choose a
					 * certificate.
					 */
					Intent chooseCert =
						new Intent(
							EditSiteActivity.this,
							CertificateListActivity.class);
					chooseCert.putExtra("with_enroll", true);
					chooseCert.putExtra("siteID", siteId);
					chooseCert.putExtra("mode", "edit_mode");
					if (!Utils.isNullOrEmpty(p12File)) {
						chooseCert.putExtra("p12file", p12File);
					}
					startActivityForResult(chooseCert, 4);
				} else {
					// Any other method drops the site's certificate file. authMethodNames must
					// have an entry at chosenMethod.
					siteConfig.put("auth", methodStr);
					siteConfig.put("authString",
						authMethodNames[chosenMethod]);
					siteConfig.remove("p12file");
					authMethodPref.setTitle(authMethodNames[chosenMethod]);
				}
				break;

			default:
			}
		}
	}


	/**
	 * Called to save this activity's state before it is temporarily destroyed.
	 *
	 * @param outState Bundle for saving the state of the activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads back only siteID. authID and tunID are derived from the current titles.
		outState.putInt("siteID", siteId);
		outState.putInt("authID",
			Utils.stringToIndex(authMethodPref.getTitle().toString()));
		outState.putInt("tunID",
			Utils.tunnelTypeIndex(tunnelTypePref.getTitle().toString()));

		super.onSaveInstanceState(outState);
	}
}
