/*
 * Lists the stored client certificates and lets the user view, choose, delete, renew, enroll,
 * import or pick them from the system KeyChain. Every change goes through appManager (the
 * application object), after which the certificates field is fetched again and the adapter and
 * empty view are refreshed. Dialogs are created once by id and then filled on each showing from
 * selectedPosition, alertMessage and the import fields. Renewal sends request code 8 through
 * startCommand; onResult then rereads the stored PKCS#12 file with the held or derived password.
 * The password is kept as a char array that is wiped after use, on notify and on destroy.
 */
package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CertificateListActivity extends CloudActivity implements
		KeyChainAliasCallback, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Field names of a certificate record; CERT_FIELD_LIST is a fixed-size list view of this
	 * array.
	 */
	static private String[] CERT_FIELDS = { "subject", "certuser", "issuer",
										   "not_before", "not_after", "serial",
										   "p12file"};
	public static final List CERT_FIELD_LIST = Arrays.asList(CERT_FIELDS);
	// site keys sent with a renew request
	static private String[] SITE_KEYS = {"host", "port", "fingerprint", "cn", "cacert"};

	static {
		Arrays.asList(SITE_KEYS);
	}
	
	/**
	 * Parallel to INFO_VIEW_IDS: the value under key i goes into view i, so both arrays must keep
	 * the same length and order.
	 */
	private static final String[] INFO_KEYS = {"subject", "certuser", "issuer", "serial"};
	private static final int[] INFO_VIEW_IDS = {R.id.info_subject, R.id.info_certuser, R.id.info_issuer, R.id.info_serial};
	// certificate info date keys
	private static final String[] DATE_KEYS = {"not_before", "not_after"};
	/**
	 * Parallel to DATE_KEYS, indexed together in onPrepareDialog.
	 */
	private static final int[] DATE_VIEW_IDS = {R.id.info_not_before, R.id.info_not_after};
	
	/**
	 * Fetched again from appManager after every change; selectedPosition and list positions index
	 * into it.
	 */
	List<Map<String, String>> certificates;
	CertificateAdapter adapter;
	/**
	 * Set by a list tap or a context menu choice, then read by the info and delete dialogs, by
	 * renewal and as the certPos result.
	 */
	int selectedPosition;
	/** index for certificate pre-selection */
	int selectedIndex = -1;
	/**
	 * Parsed from the "mode" extra in onCreate; edit and manage modes get the context menu, and
	 * manage mode hides the info dialog buttons.
	 */
	CertListMode mode;
	/**
	 * Stays -1 unless a "siteID" extra comes with "with_enroll".
	 */
	private int siteId = -1;
	/**
	 * Site map passed in the intent, or the site found by a renew lookup.
	 */
	private HashMap siteBundle = null;
	// the site the last renew looked up; a site passed in is never replaced by a lookup
	private HashMap foundSite = null;
	/**
	 * Compared against the clicked list in onItemClick to tell it from the import list.
	 */
	private ListView certListView = null;
	/**
	 * Set just before the password dialog is shown, so the dialog's listener can tell load, renew
	 * and import apart.
	 */
	CertAction pendingAction;
	/**
	 * Remembered by sendRenewRequest so the code 8 reply can reread the same file.
	 */
	private String p12File;
	char[] password;
	String[] certFiles;
	// import dialog
	ArrayList importCandidates = null;
	CertificateListAdapter importAdapter = null;
	Dialog importDialog = null;
	FileSearchTask importTask = null;
	// import file name
	String fileToImport = null;
	private ListView importListView = null;
	/**
	 * Text shown by dialog 101; when it is null the dialog keeps its "Alert" placeholder.
	 */
	protected String alertMessage = null;
	// shown while certificate details are loaded from files
	ProgressDialog progressDialog = null;

	// replaces the held password with a copy of the given one
	void setPassword(char[] newPassword) {
		// The old array is wiped before it is replaced, so its characters do not stay in memory.
		if (password != null) {
			Utils.wipe(password);
		}
		if (newPassword != null) {
			// Holds a copy, so the caller can wipe its own array without affecting this one.
			password = Arrays.copyOf(newPassword, newPassword.length);
		}
	}

	final void updateEmptyView() {
		// Hides the list when appManager holds no certificates and shows it again once one exists.
		if (appManager.getCertificateCount() > 0) {
			findViewById(R.id.certificateListView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.certificateListView).setVisibility(View.GONE);
		}
	}

	// copies the chosen PKCS#12 file into app storage and adds it to the certificate list
	void doImport() {
		// Needs both fileToImport and password; every failure leaves the import dialog open and
		// shows alert dialog 101.
		if (fileToImport != null) {
			Logger.info("CertificateListActivity: about to import certificate from " + fileToImport);
			if (password != null) {
				Map certInfo = Utils.getCertInfoFromFile(fileToImport, password);
				// The password is wiped and dropped right after the file is read, so any retry
				// needs the password entered again.
				Utils.wipe(password);
				password = null;
				if (certInfo != null) {
					// A certificate whose details already match a stored one is refused with the
					// "exists" alert.
					if (!appManager.hasCertificate(certInfo)) {
						// A random UUID name keeps each copied file from overwriting another
						// stored key file.
						String targetPath = Utils.getKeyFilePath(this, UUID.randomUUID().toString());
						File source = new File(fileToImport);
						File target = new File(targetPath);
						File parentDir = target.getParentFile();
						// mkdirs runs only when the folder is missing; if it cannot be made,
						// nothing is copied.
						if (!parentDir.exists() && !parentDir.mkdirs()) {
							Logger.error("CertificateListActivity: failed to create path: " + parentDir.getAbsolutePath());
							alertMessage = String.format(getString(R.string.err_cert_dir_create), fileToImport);
							showDialog(101);
						} else {
							try {
								Utils.copyFile(source, target);
								// The copy's path is stored, and cert_pass_req "true" makes a
								// later renew ask for the password instead of deriving one.
								certInfo.put("p12file", targetPath);
								certInfo.put("cert_pass_req", "true");
								appManager.addCertificate(certInfo);
								certificates = appManager.getCertificates();
								updateEmptyView();
								adapter.notifyDataSetChanged();
								// removeDialog(100) makes the next import build a new search
								// dialog instead of reusing this one.
								importDialog.dismiss();
								removeDialog(100);
							} catch (IOException e) {
								alertMessage = String.format(getString(R.string.err_cert_file_read), fileToImport);
								showDialog(101);
								Logger.error("CertificateListActivity: failed to copy file " + fileToImport, e);
							}
						}
					} else {
						Logger.info("CertificateListActivity: certificate with these details exists");
						alertMessage = getString(R.string.err_cert_exists);
						showDialog(101);
					}
				} else {
					alertMessage = String.format(getString(R.string.err_cert_file_read), fileToImport);
					showDialog(101);
					Logger.error("CertificateListActivity: failed to get certificate details from file " + fileToImport);
				}
			} else {
				Logger.error("CertificateListActivity: cannot import without a password");
			}
			// Cleared once used in every branch, so a new import needs a fresh file choice.
			fileToImport = null;
		} else {
			Logger.error("CertificateListActivity: do_import() called but mFileToImport is null");
		}
	}

	/**
	 * A result of -2 from appManager.deleteCertificate shows the busy toast. The list is refreshed either
	 * way.
	 */
	protected final void deleteCertificate(int position) {
		int result = appManager.deleteCertificate(position);
		if (result == -2) {
			Toast.makeText(this, R.string.msg_del_cert_busy, Toast.LENGTH_LONG)
					.show();
		}
		// The list is refetched even on failure, so the view matches appManager after any delete
		// attempt.
		certificates = appManager.getCertificates();
		adapter.notifyDataSetChanged();
		updateEmptyView();
	}

	@Override
	public final void onResult(int tag, int reqCode, boolean success,
			Bundle bundle) {
		if (success) {
			switch (reqCode) {
			// Code 8 is the renew request sent by sendRenewRequest.
			case 8:
				if (p12File != null && !p12File.isEmpty()) {
					Map<String, String> certToRenew = (Map<String, String>) certificates.get(selectedPosition);
					// With no usable held password, the password is derived from the device id and
					// the stored salt, as for certificates that need no password.
					if (password == null || password[0] == 0) {
						password = PasswordGenerator.generatePassword(Utils.getDeviceId(this), 
								Utils.stringToBytes(certToRenew.get("cert_pass_salt")), false);
					}
					Map<String, String> changedCert = Utils.getCertInfoFromFile(p12File, password);
					if (changedCert != null) {
						// Only a reply whose file path matches the renewed certificate's path
						// updates the stored record.
						if (changedCert.get("p12file").equals(certToRenew.get("p12file"))) {
							appManager.updateCertificate(p12File, changedCert);
							adapter.notifyDataSetChanged();
							// The expiration value is multiplied by 1000 to get milliseconds for
							// Date, e.g. 1700000000 becomes 1700000000000.
							String renewSuccess = String.format(getString(R.string.info_cert_renewed), 
									Utils.getCertUser(bundle.getString("subject"), "/"), new Date(bundle.getLong("expiration") * 1000));
							logMessage(renewSuccess);
							Toast.makeText(this, renewSuccess, Toast.LENGTH_LONG).show();
						}
						else {
							Logger.error("In CertificateListActivity(): new certificate after RENEW is in different file than before RENEW!");
						}
					} else {
						Logger.error("In CertificateListActivity(): internal error - couldn't read certificate details from file");
					}
				} else {
					Logger.error("In CertificateListActivity(): internal error - mP12File is not set");
				}
				// The password is wiped after every successful code 8 reply, whichever branch ran.
				Utils.wipe(password);
				password = null;
				break;
			default:
				// messageTypeNames is indexed by the request code to name the request in the log.
				Logger.info("In CertificateListActivity(): got an unexpected reply: for " + MessageConstants.messageTypeNames[reqCode] + " request");
				break;
			}
		} else {
			Logger.warn("In CertificateListActivity(): " + MessageConstants.messageTypeNames[reqCode] + " request failed.");
		}
		// The parent runs for every reply, successful or not.
		super.onResult(tag, reqCode, success, bundle);
	}
	
	@Override
	public final void onNotify(int cmd, String subject, String details) {
		Utils.wipe(password);
		password = null;
		super.onNotify(cmd, subject, details);
	}
	
	/**
	 * Uses siteBundle if set, else the selected site, and sends its host, port, fingerprint, cn
	 * and cacert with the selected certificate's file and password.
	 */
	protected final void sendRenewRequest(char[] password) {
		Map siteBean;
		if (siteBundle == null) {
			siteBean = appManager.getSite(appManager.getSelectedSite());
		} else {
			siteBean = siteBundle;
		}
		Map certMap = (Map) certificates.get(selectedPosition);
		Bundle params = new Bundle();
		params.putString("host", (String) siteBean.get("host"));
		params.putString("port", (String) siteBean.get("port"));
		params.putString("fingerprint", (String) siteBean.get("fingerprint"));
		params.putString("cn", (String) siteBean.get("cn"));
		params.putString("cacert", (String) siteBean.get("cacert"));
		params.putString("p12file", (String) certMap.get("p12file"));
		params.putCharArray("p12pass", password);
		p12File = (String) certMap.get("p12file");
		// A false return is shown to the user as the service being busy with another request.
		if (!startCommand(R.string.app_name, R.string.info_renewing,
				0, 8, true, params, false)) {
			Toast.makeText(this, "Service is handling another request", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void alias(String alias) {
		// Called with the alias picked in the system dialog opened from onClick; a null alias
		// means nothing was chosen.
		if (alias != null) {
			int len = alias.length();
			Logger.info("Got alias='" + alias + "', length=" + Integer.toString(len) + ", last char=" + Integer.toString(alias.charAt(len-1)));
			int certIdx = appManager.findCertIndex(alias);
			// -1 means the alias is not stored yet, so it is added and saved at once; otherwise
			// only a toast is shown.
			if (certIdx == -1) {
				Map certInfo = Utils.getKeyChainCertInfo(this, alias);
				if (certInfo != null) {
					appManager.addCertificate(certInfo);
					appManager.saveAll();
					certificates = appManager.getCertificates();
					// UI work is posted with runOnUiThread instead of being done on the calling
					// thread.
					runOnUiThread(new CertInfoTask(this, alias));
				} else {
					Logger.error("In CertificateListActivity: couldn't get certificate details for alias = " + alias);
				}
			} else {
		        runOnUiThread(new AliasExistsToast(this));
		    }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 7 is the enroll request started in onClick; a valid certPos is passed on to this
		// activity's caller and the list closes.
		case 7:
			if (resultCode == RESULT_OK) {
				int certPos = data.getIntExtra("certPos", -1);
				if (certPos >= 0) {
					Intent intent = new Intent();
					intent.putExtra("certPos", certPos);
					setResult(RESULT_OK, intent);		    	
					finish();				
				} else {
					Logger.error("In CertificateListActivity(): ENROLL result doesn't contain certificate position in list");
				}
			}
			break;
		default:
			Logger.error("In CertificateListActivity(): got activity result for an unknown request code = " + Integer.toString(requestCode));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enroll_cert:
			Map enrollInput;
			// The site is taken from siteBundle first, then siteId, then the selected site.
			if (siteBundle == null) {
				if (siteId >= 0) {
					enrollInput = appManager.getSite(siteId);
				} else {
					enrollInput = appManager.getSite(appManager.getSelectedSite());
				}
			} else {				
				enrollInput = siteBundle;
			}
	    	// Enrollment starts only with a non-empty site map; otherwise the tap does nothing.
	    	if (enrollInput != null && !enrollInput.isEmpty()) {
				Intent intent = new Intent(this, EnrollActivity.class);
				intent.putExtra("siteBundle", (HashMap) enrollInput);
				startActivityForResult(intent, 7);
	    	}	    	
			break;
		case R.id.import_certs:
			P12FileFilter filter = new P12FileFilter();
			File certDir = getFileStreamPath("certs");
			// list returns null when the certs folder does not exist, which the check below treats
			// like no files.
			certFiles = certDir.list(filter);		    	
			// null until the first certificate is stored
			if (certFiles != null && certFiles.length > 0) {
				pendingAction = CertAction.DO_LOAD;
				showDialog(DialogId.CERTIFICATE_PASSWORD.code);
			}
			break;
		case R.id.choose_certificate:
			// The site's "name" value is passed as the hint in the KeyChain alias picker.
			String email = siteBundle != null ? (String) siteBundle.get("name") : null;    		
	    	KeyChain.choosePrivateKeyAlias(this, this, new String[] {"RSA"}, null, email, -1, null);
			break;
		case R.id.ok_button:
	    	Intent intent = new Intent();
	    	// The ok button sits in the info dialog, so this returns the certificate whose details
	    	// are shown.
	    	intent.putExtra("certPos", selectedPosition);
	    	setResult(RESULT_OK, intent);
			finish();
			break;
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_cert_renew:
			selectedPosition = info.position;
			Map certToRenew = (Map) certificates.get(selectedPosition);
			// If the lookup finds no site for the certificate's file, an error dialog is shown and
			// renewal stops.
			if (siteBundle == null || siteBundle == foundSite) {
				siteBundle = foundSite = (HashMap) appManager.findSiteByFile((String) certToRenew.get("p12file"));
				if (siteBundle == null) {
					errorMessage = getText(R.string.msg_site_renew_cert_not_found).toString();					
					showDialog(DialogId.ERROR.code);
					result = true;
					break;
				}
			}
			// Only "pkcs#12" certificates can be renewed; any other type gets the not-available
			// alert.
			if (((String) certToRenew.get("type")).equals("pkcs#12")) {
				// A password is needed when the certificate or the site flags cert_pass_req as
				// "true".
				if ("true".equals(certToRenew.get("cert_pass_req")) || 
				  "true".equals(siteBundle.get("cert_pass_req"))) {
					// ask for the password if none is held, else renew with the held one
					if (password == null || password[0] == 0) {
						showDialog(DialogId.CERTIFICATE_PASSWORD.code);
					} else {
						sendRenewRequest(password);
					}
					pendingAction = CertAction.DO_RENEW;
				} else { // don't need password - use "deviceID" 
					// The password comes from the device id and the certificate's salt, as in
					// onResult.
					char[] certPass = PasswordGenerator.generatePassword(Utils.getDeviceId(this), 
							Utils.stringToBytes((String) certToRenew.get("cert_pass_salt")), false);
					if (password != null) {
						Utils.wipe(password);
					}
					sendRenewRequest(certPass);
				}			
			} else { // not a PKCS#12 certificate
				alertMessage = getString(R.string.err_p12_not_available);
				showDialog(101); // display "alert" dialog
			}
			result = true;
			break;
		case R.id.action_cert_delete:
			selectedPosition = info.position;
			// The position is saved first because the confirm dialog reads it when prepared.
			showDialog(DialogId.DELETE_CERTIFICATE.code);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item); 
		}
		return result;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent callingIntent = getIntent();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		appManager = (ApplicationManager) getApplication();
		certificates = appManager.getCertificates();
		setContentView(R.layout.activity_certificate_list);
		// A missing or unknown "mode" value falls back to choose mode.
		String modeString = callingIntent.getStringExtra("mode");
		if (modeString != null) {
			if ("manage_mode".equals(modeString)) {
				mode = CertListMode.MODE_MANAGE;
			} else if ("edit_mode".equals(modeString)) {
				mode = CertListMode.MODE_EDIT;
			} else { // choose mode
				mode = CertListMode.MODE_CHOOSE;
			}
		} else { // mode for certificate selection
			mode = CertListMode.MODE_CHOOSE;
		}
		String selectedFile = callingIntent.getStringExtra("p12file");
		// findCertIndex returns -1 when the file is not stored, which leaves no preselection.
		if (selectedFile != null) {
			selectedIndex = appManager.findCertIndex(selectedFile);
		}
		certListView = (ListView) findViewById(R.id.certificateListView);
		adapter = new CertificateAdapter(this, this);
		if (certListView != null) {
			certListView.setAdapter(adapter);
			certListView.setOnItemClickListener(this);
			registerForContextMenu(certListView);
			updateEmptyView();
		}
		View enrollButton = findViewById(R.id.enroll_cert);
		boolean withEnroll = callingIntent.getBooleanExtra("with_enroll", false);
		// When "siteID" is absent (-1), a HashMap "siteBundle" extra is used instead; any other
		// type is ignored.
		if (withEnroll) {
			siteId = callingIntent.getIntExtra("siteID", -1);
			if (siteId == -1) {
				Serializable s = callingIntent.getSerializableExtra("siteBundle"); 
				if (s instanceof HashMap) {
					siteBundle = (HashMap) s;
				}
			}
			enrollButton.setEnabled(true);
			enrollButton.setVisibility(View.VISIBLE);
			enrollButton.setOnClickListener(this);
		} else {
			enrollButton.setEnabled(false);			
			enrollButton.setVisibility(View.GONE);
		}
		// the import and choose buttons are hidden
		View importButton = findViewById(R.id.import_certs);
		importButton.setEnabled(false);
		importButton.setVisibility(View.GONE);
		View chooseButton = findViewById(R.id.choose_certificate);
        chooseButton.setEnabled(false);
		chooseButton.setVisibility(View.GONE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// In choose mode only the parent's items appear, so delete and renew are not offered.
		if (mode == CertListMode.MODE_EDIT || mode == CertListMode.MODE_MANAGE) {
			menu.setHeaderTitle(R.string.ctx_cert_title);
			menu.setHeaderIcon(R.drawable.icon_cloud_guard);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.context_menu_cert, menu);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DialogId.DELETE_CERTIFICATE.code) {
			 AlertDialog alertDialog;
			 AlertDialog.Builder builder;
			 builder = new AlertDialog.Builder(this);
			 builder.setMessage(R.string.msg_confirm_delete_certificate).
			 				setPositiveButton(R.string.action_delete, new CertDeleteConfirmListener(this)).
			 				setNegativeButton(R.string.action_keep, new CertDeleteCancelListener());
			 alertDialog = builder.create();
			 dialog = alertDialog;
		} else if (id == DialogId.CERTIFICATE_INFO.code) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.cert_details);
			dialog.setTitle(R.string.title_certificate_info);
			View v = dialog.findViewById(R.id.ok_button);
			// The ok button is handled in onClick, which returns the shown certificate to the
			// caller.
			v.setOnClickListener(this);
			View closeButton = dialog.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new DismissDialogListener(this, dialog));
		} else if (id == DialogId.CERTIFICATE_PASSWORD.code) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.certificate_password, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so only OK or Cancel close it and the listeners always run.
			builder.setMessage(R.string.certificate_password).
					setCancelable(false).
					setView(textEntryView).
					setPositiveButton(R.string.action_ok, new PasswordConfirmListener(this, textEntryView)).
					setNegativeButton(R.string.action_cancel, new PasswordCancelListener(this));
			dialog = builder.create();
		} else if (id == 100) { // search for files to import (e.g., *.p12)
			// Kept in importDialog so doImport can dismiss it after a successful copy.
			if (importDialog != null) {
				Logger.error("In createImportFilesFromSDDialog(): dialog not null");				
			}
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.file_search_progress, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false).setView(textEntryView);
			dialog = builder.create();
			importDialog = dialog;
		} else if (id == 101) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
			builder.setMessage("Alert")
			       .setPositiveButton(R.string.action_ok, new RemoveDialogListener(this));
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}				

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The import action is always shown in the action bar.
		MenuItem mi = menu.add(0, R.id.action_import, 0, R.string.action_import);
		mi.setTitle(R.string.action_import);
		mi.setTitleCondensed(getString(R.string.action_import_short));
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}

	@Override
	protected void onDestroy() {
		// Wiped here as well, since an activity that ends mid-flow may still hold a password.
		Utils.wipe(password);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long rowid) {
		// Both lists share this listener, so the clicked view decides between showing details and
		// importing.
		if (l.equals(certListView)) {
	    	selectedPosition = position;
			showDialog(DialogId.CERTIFICATE_INFO.code);
		} else if (l.equals(importListView)) {
			if (importCandidates != null) {
				// Positions match importCandidates only while the list and importAdapter stay in
				// step.
				fileToImport = (String) importCandidates.get(position);
			}
			pendingAction = CertAction.DO_IMPORT;
			showDialog(DialogId.CERTIFICATE_PASSWORD.code);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_import:
	    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    		showDialog(100);
	    	} else {
	    		alertMessage = getString(R.string.err_sd_card_not_available);
	    		showDialog(101);
	    	}
	        return true;
	    case android.R.id.home: // handle return
			setResult(RESULT_CANCELED);
			finish();
			return true;
	    default:
	    	return super.onOptionsItemSelected(item);	    	
	    }
	}	
	
	@Override
	protected void onPause() {
		// Saves all certificate and site data each time the activity leaves the foreground.
		setResult(RESULT_OK);
		appManager.saveAll();
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DialogId.CERTIFICATE_INFO.code) {
			// Filled on every showing, since the dialog is reused for whichever row was tapped.
			Map certDetails = ((Map) certificates.get(selectedPosition));
			int j = 0;
			SimpleDateFormat formatter = new SimpleDateFormat(MessageConstants.DATE_FORMAT, Locale.ROOT);
			for (int i = 0; i < INFO_KEYS.length; i++) {
				TextView infoView = (TextView) dialog.findViewById(INFO_VIEW_IDS[i]);
				infoView.setText((CharSequence) certDetails.get(INFO_KEYS[i]));
			}
			for (; j < DATE_KEYS.length; j++) {
				TextView infoView = (TextView) dialog.findViewById(DATE_VIEW_IDS[j]);
				try {
					// Dates are stored as millisecond strings and formatted in Locale.ROOT; a
					// value that does not parse is shown as stored.
					infoView.setText(formatter.format(new Date(Long.parseLong((String) certDetails.get(DATE_KEYS[j])))));
				} catch (NumberFormatException e) {
					infoView.setText((CharSequence) certDetails.get(DATE_KEYS[j]));						
				}
			}
			if (mode == CertListMode.MODE_MANAGE) {
				// Manage mode hides the ok and close row, since there is nothing to choose.
				dialog.findViewById(R.id.button_layout).setVisibility(View.GONE);
			}
		} else if (id == DialogId.DELETE_CERTIFICATE.code) {
			Map certInfo = ((Map) certificates.get(selectedPosition));
			SimpleDateFormat formatter = new SimpleDateFormat(MessageConstants.DATE_FORMAT, Locale.ROOT);
			// As in the info dialog, a value that isn't a millisecond number is shown as stored.
			String notAfter = (String) certInfo.get("not_after");
			try {
				notAfter = formatter.format(new Date(Long.parseLong(notAfter)));
			} catch (NumberFormatException e) {
			}
			 // The message shows the certificate user and its formatted expiry date.
			 String message = String.format(getString(R.string.msg_delete_certificate), 
					 certInfo.get("certuser"), notAfter);
			 AlertDialog alertDialog = (AlertDialog) dialog;
			 alertDialog.setMessage(message);
		} else if (id == 100) { // import from SD card (e.g., *.p12 files)
			// Catches a dialog rebuilt by the system, so doImport still dismisses the one on
			// screen.
			if (importDialog == null) {
				importDialog = dialog;
			}
			// change TextView text
			TextView message = (TextView) dialog.findViewById(R.id.message_text_view);
			message.setText(getString(R.string.msg_searching_sdcard));
			// change Button text
			Button cancelButton = (Button) dialog.findViewById(R.id.negative_button);
			cancelButton.setText(getText(R.string.action_cancel));
			cancelButton.setOnClickListener(new CancelSearchListener(this, dialog));
			// Each showing starts with an empty candidate list and a new adapter before the search
			// begins.
			importCandidates = new ArrayList();
			importAdapter = new CertificateListAdapter(this, this);			
			importListView = (ListView) dialog.findViewById(R.id.certificate_list);
			importListView.setAdapter(importAdapter);
			importListView.setOnItemClickListener(this);
			message.requestLayout();
			// The search runs on the serial executor from the external storage root, and its task
			// is kept in importTask.
			importTask = (FileSearchTask) new FileSearchTask(this)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[] {Environment.getExternalStorageDirectory().getAbsolutePath()});
		} else if (id == 101) { 
			// The created dialog is reused, so its message is replaced here on each showing.
			// "Alert" stays only when alertMessage is null.
			if (alertMessage != null) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				 alertDialog.setMessage(alertMessage);
			}
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
