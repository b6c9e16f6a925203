/*
 * Drives the screen that creates a new site from a host typed in, a scanned QR code, or a
 * configuration URI passed in the launching intent. Each entry point turns its input into a config
 * Uri and calls createSite. createSite validates the Uri, fills the serializable mSiteBundle map
 * and asks the service to verify the host, and onResult then checks the reply's certificate trust,
 * URL match and fingerprint. After verification the auth method comes from the URI or from
 * SelectAuthMethodActivity, certificate methods pass through enrollment or a certificate list, and
 * saveSiteAndOpenMain stores the site and opens the main screen. Request codes 1 to 4 tie each
 * launched activity to its branch in onActivityResult, and onSaveInstanceState keeps the bundle,
 * URI and verify replies across recreation.
 */
package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The connect button is disabled when tapped. It is re-enabled on each early exit of createSite
 * and on every onNotify or onResult, so repeated taps do not start a second creation while one is
 * pending.
 */
public class SiteCreateActivity
        extends CloudActivity
        implements View.OnClickListener, TextView.OnEditorActionListener, ActivityCallback {

    /**
     * Settings of the site being built. Each createSite call rebuilds it, it is passed as an extra
     * to the enroll and certificate list activities, and it is handed to addSite at the end.
     */
    private HashMap mSiteBundle;       // we use HashMap (instead of ContentValues) because it is Serializable
    /**
     * Parsed configuration URI. Query params such as host, name, auth, regkey and fingerprint are
     * read from it at several stages, so it must stay set from createSite until the site is saved.
     */
    private Uri mSiteUri;
    /**
     * Set to "manual" by the connect button, "internal" by a QR scan, or the intent's value, which
     * defaults to "external". With "external", an untrusted or mismatched certificate fails at
     * once instead of asking the user.
     */
    private String mSiteCreationType;

    private EditText mHostEdit;
    private EditText mNameEdit;
    private EditText mRegKeyEdit;
    private TextView mStatusView;

    private Dialog mProgressDialog;

    /**
     * Progress marker for the flow, saved by its ordinal in onSaveInstanceState.
     */
    private CreateStage mCreationState;

    /**
     * Certificate details from the verify reply. They are shown in the VERIFY dialog and copied
     * into the bundle by onServiceVerified.
     */
    private String mServiceFingerprint = "";
    private String mServiceCN = "";
    private String mServiceCACert = "";
    /**
     * Compared to "true" exactly, so any other value, including null, counts as false.
     */
    private String trusted = "false";        // string values from activity reply
    private String matched = "false";
    /**
     * Text for the SITE_ERROR dialog. It is set just before each showDialog for that id and
     * reapplied in onPrepareDialog.
     */
    private String mErrorString = "";
    /**
     * Set when the user picked the method in SelectAuthMethodActivity. If the certificate list is
     * then cancelled, the picker is reopened so another method can be chosen.
     */
    private boolean mAuthMethodWasChosenManually;

    /**
     * Display names from R.array.auth_methods, indexed by the same auth index that
     * Utils.toCertTypeCode receives. Indexes 0 and 6 are used for pkcs#12 and KeyChain
     * certificates.
     */
    private String[] authStrings;

    /**
     * Shows or hides the username row, name row and settings title together. A failed lookup or
     * cast is only logged.
     */
    private void setAdvancedSettingsVisible(boolean visible) {
        try {
            TableRow usernameRow = (TableRow) findViewById(R.id.cloudUsernameRow);
            TableRow nameRow = (TableRow) findViewById(R.id.cloudNameRow);
            TextView titleView = (TextView) findViewById(R.id.SettingsTitle);
            if (visible) {
                usernameRow.setVisibility(View.VISIBLE);
                nameRow.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
            } else {
                usernameRow.setVisibility(View.GONE);
                nameRow.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.debug("cloudAdvancedSiteSetting: error:" + e);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the host field triggers a connect. A null event comes from an IME action, while a
        // hardware key sends both down and up, so acting on down alone clicks once.
        if (v.getId() == R.id.cloudHostField) {
            if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
                // performClick runs onClick, so the empty-host check and the button disabling
                // apply exactly as for a tap.
                findViewById(R.id.cloudConnectBn).performClick();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Validates mSiteUri, fills mSiteBundle, then sends the verify command, whose reply arrives
     * through onResult. Each failure path shows SITE_ERROR or a toast and re-enables the connect
     * button. On success the button stays disabled until onResult or onNotify.
     */
    private void createSite() {
        // A fresh map discards values from an earlier attempt, such as an auth picked for a
        // previous QR code.
        mSiteBundle = new HashMap();
        mAuthMethodWasChosenManually = false;
        // A null URI ends the attempt with no message.
        if (mSiteUri == null) {
            ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);      // this button has being disabled by the onClick method
            return;
        }
        // validationError returns a string resource id: R.string.UriOk means valid, and any other
        // id is the text shown to the user.
        int error = UriConfigParser.validationError(mSiteUri, mSiteCreationType);
        if (error != R.string.UriOk) {
            mErrorString = getResources().getString(error);
            showDialog(DialogId.SITE_ERROR.code());
            ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);      // this button has being disabled by the onClick method
            return;
        }

        // Only one cloud site may exist. A new cloud site is also marked always_on.
        if ("true".equals(Utils.getQueryParam(mSiteUri, "cloud"))) {            // cloud site specific checks
            if (appManager.hasCloudSite()) {
                Logger.debug("Create site, a cloud site already exists");
                mErrorString = getResources().getString(R.string.no2CloudSites);
                showDialog(DialogId.SITE_ERROR.code());
                ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);      // this button has being disabled by the onClick method
                return;
            }

            mSiteBundle.put("cloud", "true");
            mSiteBundle.put("always_on", "true");
        }

        // The name is stored before the duplicate check, but the map is discarded on failure
        // anyway, since the next attempt rebuilds it.
        String s = Utils.getQueryParam(mSiteUri, "name");                     // check if site with the same name already exists
        mSiteBundle.put("name", s);
        if (appManager.hasSiteNamed(s)) {
            Logger.debug("Create site, site name already exists");
            mErrorString = getResources().getString(R.string.NameAlreadyExists);
            showDialog(DialogId.SITE_ERROR.code());
            ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);      // this button has being disabled by the onClick method
            return;
        }

        // A random UUID identifies the site independently of its name, which the user chooses.
        s = UUID.randomUUID().toString();                                   // create site uuid
        mSiteBundle.put("uuid", s);

        // When auth is absent or empty, no authString is stored, and onServiceVerified later opens
        // the method picker.
        s = Utils.getQueryParam(mSiteUri, "auth");
        if ((s != null) && (!s.isEmpty())) {
            int auth = Utils.stringToIndex(s);
            mSiteBundle.put("auth", Utils.toCertTypeCode(auth));
            mSiteBundle.put("authString", authStrings[auth]);
        }

        mSiteBundle.put("user", Utils.getQueryParam(mSiteUri, "user"));
        mSiteBundle.put("url", Utils.getQueryParam(mSiteUri, "url"));
        mSiteBundle.put("tuntype", Utils.getQueryParam(mSiteUri, "tun"));
        mSiteBundle.put("remoteActions", Utils.getQueryParam(mSiteUri, "remoteActions"));
        mSiteBundle.put("wifiOnly", Utils.getQueryParam(mSiteUri, "wifiOnly"));
        mSiteBundle.put("automatic_reconnect", Utils.getQueryParam(mSiteUri, "automatic_reconnect"));

        // Port stays a string, exactly as it appears in the URI, both in the bundle and in the
        // command args.
        String host = Utils.getQueryParam(mSiteUri, "host");
        String portString = Utils.getQueryParam(mSiteUri, "port");
        mSiteBundle.put("host", host);
        mSiteBundle.put("port", portString);

        // Only host and port go to the service; the rest of the bundle waits for the verify reply.
        Bundle args = new Bundle();                                         // send verify command
        args.putString("host", host);
        args.putString("port", portString);

        Logger.debug("Create site, verifying...");
        // A false return means the command was not started, which is reported as the service being
        // busy.
        if (!startCommand(R.string.command_verify, R.string.verify_failed, 0, 6, true, args, true)) {
            Toast.makeText(this, "Service is handling another request", Toast.LENGTH_LONG).show();
            ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);
        }
    }


    /**
     * Runs once the auth method is known. Certificate types "c" and "t" need a certificate first:
     * with a regkey in the URI it is enrolled (request 2), otherwise one is picked from a list
     * that also allows enrolling (request 4). Every other type saves the site immediately.
     */
    private void startAuthMethodStep() {
        Logger.debug("Create site, auth method was chosen");
        mCreationState = CreateStage.AUTH_METHOD_CHOSEN;

        //Open enroll dialog only when auth is certificate
        String authType = (String) mSiteBundle.get("auth");
        if ("c".equals(authType) || "t".equals(authType)) {
            String regKey = Utils.getQueryParam(mSiteUri, "regkey");
            // Set here so the bundle sent to the enroll or list activity already carries it;
            // saveSiteAndOpenMain sets it again.
            mSiteBundle.put("cert_pass_req", "false");
            Intent intent;
            int reqCode;
            if (!Utils.isNullOrEmpty(regKey)) {
                intent = new Intent(this, EnrollActivity.class);
                intent.putExtra("siteBundle", mSiteBundle);
                intent.putExtra("regkey", regKey);
                reqCode = 2;
            } else {
                intent = new Intent(this, CertificateListActivity.class);
                intent.putExtra("siteBundle", mSiteBundle);
                intent.putExtra("with_enroll", true);
                reqCode = 4;
            }
            startActivityForResult(intent, reqCode);
        }
        else {
            saveSiteAndOpenMain();
        }
    }


    /**
     * Stores mSiteBundle as a new site, selects it, opens MainHandler, and closes this screen with
     * RESULT_OK.
     */
    private void saveSiteAndOpenMain() {
        // Filled in from the Application when null, since this runs from activity results as well
        // as from the verify path.
        if (appManager == null) {
            appManager = (ApplicationManager) getApplication();
        }

        mSiteBundle.put("cert_pass_req", "false");
        // Keeps an explicit automatic_reconnect from the URI; only a missing or empty value
        // becomes true.
        if (Utils.isNullOrEmpty((String) mSiteBundle.get("automatic_reconnect"))) {
            mSiteBundle.put("automatic_reconnect", "true");                 //default is true for cloud site
        }
        // addSite returns the new site id, which then becomes the selected site.
        int siteId = appManager.addSite(mSiteBundle);
        appManager.setSelectedSite(siteId);
        mCreationState = CreateStage.CREATED;

        Intent intent = new Intent(SiteCreateActivity.this, MainHandler.class);      // Open main screen
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final void onNotify(int command, String errorMessage, String arg) {
        super.onNotify(command, errorMessage, arg);
        ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);      // this button was disabled by the onClick method
    }

    @Override
    public final void onResult(int command, int result, boolean unused, Bundle args) {
        super.onResult(command, result, unused, args);
        ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);      // this button was disabled by the onClick method
        switch (result) {
            case 11:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                break;

            case 6:         // verify
                // Kept in fields so the VERIFY dialog can show them and they survive recreation
                // while the dialog is open.
                mServiceFingerprint = args.getString("fingerprint");        // get fingerprint from service
                mServiceCN = args.getString("cn");
                mServiceCACert = args.getString("cacert");

                trusted = args.getString("trusted");
                matched = args.getString("matched");

                Logger.debug("Create site, verify reply received");
                String fpS = mServiceFingerprint;                       // get fingerprint from service
                String cnS = mServiceCN;
                String cacertS = mServiceCACert;

                // Only the exact string "true" counts; a missing extra gives false.
                boolean trust = "true".equals(trusted);
                boolean match = "true".equals(matched);

                // An optional expected fingerprint carried in the QR code or launch URI.
                String fpM = Utils.getQueryParam(mSiteUri, "fingerprint");        // get fingerprint from the QR
                Logger.debug("Service Fingerprint: " + fpS + ", Service CN: " + cnS);
                Logger.debug("QR Fingerprint: " + fpM);

                // the user has to confirm the service certificate when it is untrusted or does not match
                boolean needsConfirmation = false;
                // An untrusted certificate fails at once for external creation. For manual or
                // internal creation it only means the user must confirm.
                if (!trust) {
                    if ("external".equals(mSiteCreationType)) {
                        mErrorString = getResources().getString(R.string.verifyFailFromMDM);
                        showDialog(DialogId.SITE_ERROR.code());
                        break;
                    }
                    needsConfirmation = true;
                }

                // A fingerprint in the URI must equal the service's for every creation type. With
                // no fingerprint in the URI, this check is skipped.
                if ((!Utils.isNullOrEmpty(fpM)) && (!fpS.equals(fpM))) {
                    mErrorString = getResources().getString(R.string.fingerprint_doesnt_match);
                    showDialog(DialogId.SITE_ERROR.code());
                    break;
                }

                // A URL mismatch follows the same rule as trust: an error for external creation, a
                // confirmation otherwise.
                if (!match) {
                    if ("external".equals(mSiteCreationType)) {
                        mErrorString = getResources().getString(R.string.failUrlMatch);
                        showDialog(DialogId.SITE_ERROR.code());
                        break;
                    }
                    needsConfirmation = true;
                }

                // Example: a manual creation with a trusted certificate whose URL does not match
                // shows the VERIFY dialog, while trusted and matched goes straight to
                // onServiceVerified.
                if (needsConfirmation) {
                    showDialog(DialogId.VERIFY.code());
                }
                else {
                    onServiceVerified();
                }
                break;
        }
    }

    /**
     * Copies the accepted certificate details into the bundle and picks the next step. With no
     * authString, or with SecurID, the user chooses a method in SelectAuthMethodActivity (request
     * 1), with a flag for the SecurID case. Any other authString goes on to startAuthMethodStep.
     */
    public final void onServiceVerified() {
        // put certd params
        mSiteBundle.put("fingerprint", mServiceFingerprint);
        mSiteBundle.put("cn", mServiceCN);
        mSiteBundle.put("cacert", mServiceCACert);

        mCreationState = CreateStage.VERIFIED;

        if (Utils.isNullOrEmpty((String) mSiteBundle.get("authString")) ||
                (!Utils.isNullOrEmpty((String) mSiteBundle.get("authString")) && (((String) mSiteBundle.get("authString")).equalsIgnoreCase("SecurID")))) {
            Intent intent = new Intent(this, SelectAuthMethodActivity.class);
            if ("SecurID".equalsIgnoreCase((String) mSiteBundle.get("authString"))) {
                intent.putExtra("onlySecureIDWasChosen", true);
            }
            startActivityForResult(intent, 1);
        } else {
            startAuthMethodStep();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        if (appManager == null) {
            appManager = (ApplicationManager) getApplication();
        }
        switch (reqCode) {
            case 1:                            // AuthMethod selected
                if (resultCode == Activity.RESULT_OK) {                         //result = AuthMethod ordinal
                    // Defaults to 1 when the extra is missing. The index picks both the type code
                    // and the display name, as in createSite.
                    int chosenMethod = intent.getIntExtra("chosenAuthMethod", 1);
                    mSiteBundle.put("auth", Utils.toCertTypeCode(chosenMethod));
                    mSiteBundle.put("authString", authStrings[chosenMethod]);
                    mAuthMethodWasChosenManually = true;
                    // mAuthMethodWasChosenManually must be set before this call, because the
                    // certificate list branch reads it if the user cancels.
                    startAuthMethodStep();
                }
                break;
            case 2:                            // Certificate enrolled using regkey
                if (resultCode == Activity.RESULT_OK) {
                    String username = Utils.getIntentString(intent, "certuser");
                    String notAfter = Utils.getIntentString(intent, "certnotafter");
                    mSiteBundle.put("certuser", username);
                    mSiteBundle.put("certnotafter", notAfter);
                    // The certificate's user also becomes the site's login user.
                    mSiteBundle.put("user", username);

                    // -1 when the extra is absent. A null certificate is only logged, and the site
                    // is still saved without p12file.
                    int certpos = intent.getIntExtra("certPos", -1);
                    Map mapAlias = appManager.getCertificate(certpos);
                    if (mapAlias != null) {
                        mSiteBundle.put("p12file", mapAlias.get("p12file"));
                    } else {
                        Logger.error("In SiteCreatActivity: activity returned an invalid certificate id");
                    }
                    saveSiteAndOpenMain();
                }
                break;
            case 3:                            // QR code scanning
                String contents = null;
                // A cancelled scan or a null intent leaves contents null, and nothing happens.
                if (resultCode == RESULT_OK && intent != null) {
                    contents = intent.getStringExtra("SCAN_RESULT");
                }
                if (contents != null) {
                    String json = contents;
                    Logger.debug("Create site, Scan QR Code string result: " + json);
                    // The scanned text is parsed like any config URI and marked internal, so an
                    // untrusted certificate asks the user rather than failing.
                    mSiteUri = UriConfigParser.parseConfigUri(json);
                    mSiteCreationType = "internal";
                    createSite();
                }
                break;
            case 4:        // certificate list
                if (resultCode == Activity.RESULT_OK) {
                    int certpos = intent.getIntExtra("certPos", -1);
                    Map mapAlias = appManager.getCertificate(certpos);
                    if (mapAlias != null) {
                        String username = (String) mapAlias.get("certuser");
                        mSiteBundle.put("certuser", username);
                        mSiteBundle.put("user", username);
                        mSiteBundle.put("certnotafter", mapAlias.get("not_after"));

                        String s = null;        // certificate can be a pair key+certificate or alias
                        String type = (String) mapAlias.get("type");
                        // A missing type counts as pkcs#12: the p12file path is stored with auth
                        // "c". KeyChain stores the alias in p12file with auth "t". Any other type
                        // stores null in p12file.
                        if ((type == null) || ("pkcs#12".equals(type))) {         //pkcs#12
                            s = (String) mapAlias.get("p12file");
                            mSiteBundle.put("auth", "c");
                            mSiteBundle.put("authString", authStrings[0]);
                        } else if ("KeyChain".equals(type)) {
                            s = (String) mapAlias.get("alias");
                            mSiteBundle.put("auth", "t");
                            mSiteBundle.put("authString", authStrings[6]);
                        } else {
                            Logger.error("In SiteCreateActivity: unknown certificate type =" + type);
                        }
                        mSiteBundle.put("p12file", s);
                    } else {
                        Logger.error("In SiteCreatActivity: activity returned an invalid certificate id");
                    }
                    saveSiteAndOpenMain();
                } else {
                    // A cancelled list returns the flow to the verified stage. The picker reopens
                    // only if the method was chosen there; otherwise the screen stays open for
                    // another attempt.
                    mCreationState = CreateStage.VERIFIED;
                    if (mAuthMethodWasChosenManually) {
                        Intent intentA = new Intent(this, SelectAuthMethodActivity.class);
                        startActivityForResult(intentA, 1);
                    }
                }
                break;
            default:
                Logger.debug("In SiteCreatActivity: Unknown request code " + Integer.toString(reqCode));
        }
    }

    /**
     * Shows the advanced rows when the box is checked and hides them otherwise.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        setAdvancedSettingsVisible(checked);
    }

// Overriden methods
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cloudConnectBn:
                // Disabled first so extra taps are ignored. It is re-enabled on the empty-host
                // path here, on each createSite failure, and on the service reply.
                v.setEnabled(false);
                String host = mHostEdit.getText().toString();
                String name = mNameEdit.getText().toString();
                String regKey = mRegKeyEdit.getText().toString();
                if ((host == null) || host.isEmpty()) {
                    mStatusView.setText(R.string.InvalidCloudHost);
                    mHostEdit.requestFocus();
                    ((Button) findViewById(R.id.cloudConnectBn)).setEnabled(true);      // this button has been disabled at the top
                    break;
                }
                mStatusView.setText("");
                // Inputs are URL-encoded so a name containing & or = cannot split the query.
                // cloud=true makes createSite apply the single-cloud-site rule.
                mSiteUri = UriConfigParser.parseConfigUri("host=" + Uri.encode(host) + "&name=" + Uri.encode(name) + "&regkey=" + Uri.encode(regKey) + "&cloud=true");
                mSiteCreationType = "manual";
                createSite();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Not cancelable, so the user must explicitly cancel or trust the shown CN and
        // fingerprint.
        if (id == DialogId.VERIFY.code()) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.sitecreationredo1)
                    .setMessage(mServiceCN + "\n" + mServiceFingerprint)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new SiteCreateCancelListener())
                    .setPositiveButton(R.string.trustthis, new SiteCreateOkListener(this))
                    .create();
        } else if (id == DialogId.SITE_ERROR.code()) {
            // The error dialog can be dismissed with back, because no decision is pending.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(mErrorString)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new SiteCreateDismissListener(this))
                    .create();
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected final void onProgressCancel(Dialog dialog, View view, int code) {
        // Only code 0 is handled. The command is released, the message changes to Cancelling, and
        // the cancel view is hidden. The dialog is kept in mProgressDialog so onResult's case 11
        // can dismiss it.
        if (code == 0) {
            releaseCommand(false);
            mNameEdit.requestFocus();
            TextView msg = (TextView) dialog.findViewById(R.id.txtProgressMessageId);
            msg.setText("Cancelling...");
            msg.setSingleLine();
            view.setVisibility(View.GONE);
            msg.requestLayout();
            mProgressDialog = dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_site_create, menu);
        // The advanced rows' visibility is set here, after the layout is in place.
        setAdvancedSettingsVisible(((CheckBox) findViewById(R.id.cloudAdvancedSiteCheckBox)).isChecked());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.sitecreatescanaction:             // scan QR code
                // Scanning needs a camera; without one, the error dialog is shown instead of
                // launching the scanner.
                if (Camera.getNumberOfCameras() == 0) {
                    mErrorString = getResources().getString(R.string.NoCameraForScan);
                    showDialog(DialogId.SITE_ERROR.code());
                } else {
                    // The scanner returns its text in the SCAN_RESULT extra, handled in
                    // onActivityResult under request code 3.
                    Intent intent = new Intent("com.google.zxing.client.android.CP_QR_SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    Logger.debug("scanning...");
                    startActivityForResult(intent, 3);
                }
                break;

            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {        // Called before showing dialog first time and on device rotation
        // Dialogs from showDialog are created once and reused, so the message is refreshed here;
        // otherwise a later error would show the first error's text.
        if (id == DialogId.SITE_ERROR.code()) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setMessage(mErrorString);
        } else if (id == DialogId.VERIFY.code()) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setMessage(mServiceCN + "\n" + mServiceFingerprint);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any path that can reach createSite or onActivityResult, both of which
        // index it.
        authStrings = getResources().getStringArray(R.array.auth_methods);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        String s;
        boolean fromBundle = false;
        // Restores the state written by onSaveInstanceState; a missing creation type falls back to
        // external, as for intents.
        if (savedInstanceState != null) {
            Serializable o = savedInstanceState.getSerializable("siteBundle");
            if (o instanceof HashMap) {
                mSiteBundle = (HashMap) o;
            } else {
                Logger.error("In SiteCreatActivity: internal error on deserializing site from savedInstanceState");
            }
            s = savedInstanceState.getString("siteCreationURI");
            if (!Utils.isNullOrEmpty(s)) {
                mSiteUri = Uri.parse(s);
            }
            mSiteCreationType = savedInstanceState.getString("sitecreationtype");
            if (Utils.isNullOrEmpty(mSiteCreationType)) {
                mSiteCreationType = "external";
            }
            // The stage is restored from its ordinal, so reordering CreateStage would change what
            // saved values mean.
            mCreationState = CreateStage.values()[savedInstanceState.getInt("siteCreationState")];
            mServiceFingerprint = savedInstanceState.getString("mServiceFingerprint");
            mServiceCN = savedInstanceState.getString("mServiceCN");
            mServiceCACert = savedInstanceState.getString("mServiceCACert");
            trusted = savedInstanceState.getString("trusted");
            matched = savedInstanceState.getString("matched");
            mErrorString = savedInstanceState.getString("mErrorString");
            mAuthMethodWasChosenManually = savedInstanceState.getBoolean("mAuthMethodWasChosenManually");
            fromBundle = true;
        }

        setContentView(R.layout.activity_site_create);
        mHostEdit = (EditText) findViewById(R.id.cloudHostField);
        String host = Utils.getQueryParam(mSiteUri, "host");
        // Prefills the host and name fields from the URI, falling back to example values.
        if (!host.isEmpty()) {
            mHostEdit.setText(host);
        } else {
            mHostEdit.setText("cloud.example");
        }
        mHostEdit.setOnEditorActionListener(this);
        mNameEdit = (EditText) findViewById(R.id.cloudNameField);
        String name = Utils.getQueryParam(mSiteUri, "name");
        if (!name.isEmpty()) {
            mNameEdit.setText(name);
        } else {
            mNameEdit.setText("Example Cloud");
        }
        mRegKeyEdit = (EditText) findViewById(R.id.cloudRegkeyField);
        mStatusView = (TextView) findViewById(R.id.cloudSiteCreateErrorField);
        findViewById(R.id.cloudConnectBn).setOnClickListener(this);

        mCreationState = CreateStage.INIT;

        Intent intent = getIntent();
        // getIntent afterwards returns null, so only this call sees the launch URI.
        setIntent(null);
        // A launch URI starts creation right away, but not when the activity is being restored,
        // which would repeat verification.
        if (!fromBundle && !Utils.getIntentString(intent, "siteCreationURI").isEmpty()) {        // site is created from a URI passed in the intent
            String suri = Utils.getIntentString(intent, "siteCreationURI");
            mSiteCreationType = Utils.getIntentString(intent, "sitecreationtype");
            if (Utils.isNullOrEmpty(mSiteCreationType)) {
                mSiteCreationType = "external";
            }
            mSiteUri = UriConfigParser.parseConfigUri(suri);
            createSite();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("siteBundle", mSiteBundle);
        savedInstanceState.putInt("siteCreationState", mCreationState.ordinal());
        if (mSiteUri != null) {
            savedInstanceState.putString("siteCreationURI", mSiteUri.toString());
            if (mSiteCreationType != null) {
                savedInstanceState.putString("sitecreationtype", mSiteCreationType);
            }
        }
        savedInstanceState.putString("mServiceFingerprint", mServiceFingerprint);
        savedInstanceState.putString("mServiceCN", mServiceCN);
        savedInstanceState.putString("mServiceCACert", mServiceCACert);
        savedInstanceState.putString("trusted", trusted);
        savedInstanceState.putString("matched", matched);
        savedInstanceState.putString("mErrorString", mErrorString);
        savedInstanceState.putBoolean("mAuthMethodWasChosenManually", mAuthMethodWasChosenManually);
    }
}
