/*
 * Runs one connection attempt for a stored site, then reports the outcome to the calling activity.
 * After reading the site and credentials from the intent, it either sends a challenge response or
 * checks the local certificate's dates. It then fetches the server certificate if none is stored,
 * asks for VPN permission and sends the connect command. Service replies arrive in onResult by
 * reply type and may open password-policy, certificate-change or final-message dialogs. Exits
 * report back through finishWithResult. requestPending records whether a command is awaiting a
 * reply, so a DISCONNECTED status closes the activity only when nothing is outstanding.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConnectingTaskActivity extends CloudActivity implements ServiceResponseListener, CompletionCallback, StateUpdateListener {
   /**
    * Set while the VPN permission screen is open; onActivityResult accepts an OK only while this
    * is true, then clears it so the result is used once.
    */
   private boolean awaitingPrepareResult = false;
   /**
    * Taken from the intent's "response" extra; when present, startConnecting sends it instead of
    * starting a fresh connection.
    */
   private char challengeResponse[];
   /**
    * When non-null at reply type 5, the -99 dialog shows this text and waits for OK instead of
    * finishing at once; it is kept across recreation.
    */
   char[] finalMessage = null;
   Dialog fingerprintDialog = null;
   /**
    * Set when the service demands a stronger password; it shows the old-password field in the
    * set-password dialog and is passed to its submit listener.
    */
   private boolean passwordChangeRequired;
   /**
    * True while a command sent to the service still awaits its reply or notification; onResult and
    * onNotify clear it, and onStateUpdate checks it before closing.
    */
   boolean requestPending;
   int siteId = -1;
   /**
    * Private copy of the password kept only between prepareVpnAndConnect and runConnectCommand,
    * across the asynchronous VPN permission step.
    */
   private char[] savedPassword = null;
   /**
    * Mutable site settings keyed by strings; replies write cacert, expiration, session_start and
    * the cert_pass_* policy keys back into it.
    */
   Map siteDetails;
   /**
    * The latest certificate-change reply, or after recreation the restored state bundle, which
    * holds the same "cn", "cacert" and "fingerprint" keys; dialog 200 reads it.
    */
   Bundle lastReply = null;
   /**
    * True when the service was still starting up; the next DISCONNECTED status then starts the
    * connection instead of closing.
    */
   private boolean waitingForStartup = false;
   /**
    * Holds a progress dialog only after its cancel was pressed, so a later reply or disconnect can
    * dismiss it.
    */
   private Dialog progressDialog = null;
   Dialog certChangeDialog = null;
   private Dialog setPasswordDialog = null;
   char password[]; // cert password
   private String userName;
   /**
    * Records the reply status when the final message dialog is shown instead of finishing right
    * away.
    */
   boolean showFinalMessage = false;
   
   /**
    * Returns 0 when the current time lies within not_before..not_after, -1 before not_before, 1
    * after not_after, and -2 when a date cannot be parsed. Each field is read first as epoch
    * milliseconds, then with DATE_FORMAT in the root locale, then with DATE_FORMAT in the default
    * locale. Only a failure of that last attempt reaches the outer catch.
    */
   private static int checkCertificateValidity2(Map<String, String> certDetails) {
      int certStatus = 0; 
      try {
         SimpleDateFormat sdf = new SimpleDateFormat(MessageConstants.DATE_FORMAT, Locale.ROOT);
         Date notBefore = null;
         try {
            long timestamp = Long.parseLong(certDetails.get("not_before"));
            notBefore = new Date(timestamp);
         } catch (NumberFormatException e) {
            Logger.warn("In checkCertificateValidity(): unexpected timestamp format in certificate details. NOT_BEFORE=" + certDetails.get("not_before"));
            try {
               notBefore = sdf.parse(certDetails.get("not_before"));
            } catch (ParseException e2 ) {
               // Retries in the device's default locale, so text using that locale's month or day
               // names can still be read.
               notBefore = new SimpleDateFormat(MessageConstants.DATE_FORMAT).parse(certDetails.get("not_before"));
            }
         }
         
         Date notAfter = null;
         try {
            long timestamp = Long.parseLong(certDetails.get("not_after"));
            notAfter = new Date(timestamp);
         } catch (NumberFormatException e) {
            Logger.warn("In checkCertificateValidity(): unexpected timestamp format in certificate details. NOT_AFTER=" + certDetails.get("not_after"));
            try {
               notAfter = sdf.parse(certDetails.get("not_after"));
            } catch (ParseException e2 ) {
               notAfter = new SimpleDateFormat(MessageConstants.DATE_FORMAT).parse(certDetails.get("not_after"));
            }
         }
         
         Date now = new Date(System.currentTimeMillis());
         // before and after are strict, so a time exactly equal to either bound counts as valid;
         // with not_after = 1000 ms and now = 1000 ms the status stays 0.
         if (now.before(notBefore)) {
            certStatus = -1;
         } else {
            if (now.after(notAfter)) {
               certStatus = 1;
            }
         }
      } catch (ParseException e) {
         Logger.error("In checkCertificateValidity(): failed to parse certificate date field", e);
         certStatus = -2;
      }
      
      return certStatus;
   }
   
   /**
    * Returns the Wi-Fi interface's IPv4 address in dotted form, or "" when there is no connection
    * info, the lookup throws, or the address is 0.
    */
   public static String getWifiIpAddress(ContextWrapper contextWrapper) {
      WifiInfo wifiInfo;
      try {
         WifiManager wifiManager = (WifiManager) contextWrapper.getSystemService(Context.WIFI_SERVICE);
         wifiInfo = wifiManager.getConnectionInfo();
         if (wifiInfo == null) {
            return "";
         }
      } catch (RuntimeException e) {
         Logger.info("In getWifiIf(): got excpetion ", e);
         return "";
      }
      int ipAddress = wifiInfo.getIpAddress();
      if (ipAddress == 0) {
         return "";
      } else {
         // getIpAddress packs the first octet in the lowest byte. The int is split high byte first
         // and then reversed, so 0x0101A8C0 becomes bytes 192, 168, 1, 1.
         byte[] ipBytes = new byte[4];
         ipBytes[0] = (byte) (ipAddress >> 24);
         ipBytes[1] = (byte) (ipAddress >> 16);
         ipBytes[2] = (byte) (ipAddress >> 8);
         ipBytes[3] = (byte) (ipAddress);
         
         // reverse the byte order
         byte tmp = ipBytes[0];
         ipBytes[0] = ipBytes[3];
         ipBytes[3] = tmp;
         
         tmp = ipBytes[1];
         ipBytes[1] = ipBytes[2];
         ipBytes[2] = tmp;
         
         String formattedIp = "";
         try {
            formattedIp = InetAddress.getByAddress(ipBytes).toString().split("/")[1];
         } catch (UnknownHostException e) {
            // do nothing
         }
         return formattedIp;
      }
   }
   
   /**
    * Always ends with RESULT_OK; the caller tells outcomes apart by the "disconnect" extra (1)
    * versus the "challenge" and "done" extras. Listeners are removed first so no status update
    * reaches an activity that is finishing.
    */
   void finishWithResult(boolean proceed, String challenge, boolean done) {
      Intent resultIntent = new Intent();
      if (!proceed) {
         resultIntent.putExtra("disconnect", 1);
      } else {
         resultIntent.putExtra("challenge", challenge);
         resultIntent.putExtra("done", done);
      }
      setResult(Activity.RESULT_OK, resultIntent);
      if (appManager != null) {
         appManager.getConnector().removeOsDisconnectListener(this);
         appManager.getConnector().removeStatusChangeListener(this);
      }
      finish();
   }
   
   /**
    * A null intent from Service.prepare is taken as permission already present, so the connect
    * command runs at once. Otherwise the returned intent is launched with request code 0 and
    * onActivityResult resumes the flow.
    */
   void prepareVpnAndConnect(char[] password) {
      boolean vpnPrepared;
   
      savedPassword = new char[password.length];
      System.arraycopy(password, 0, savedPassword, 0, password.length);
      Intent prepareIntent = Service.prepare(appManager);
      if (prepareIntent != null) {
         startActivityForResult(prepareIntent, 0);
         vpnPrepared = false;
      } else {
         vpnPrepared = true;
      }
   
      if (vpnPrepared) {
         runConnectCommand();
      } else {
         // asynchronous, reactivate this callback
         awaitingPrepareResult = true;
      }
   }
   
   /**
    * Builds the connect request from every non-null site key plus device and client details, and
    * adds the password only for auth methods "p" (as "password") and "c" (as "p12pass"). A failed
    * start closes with a disconnect result; a successful one waits for a reply.
    */
   private void runConnectCommand() {
      Bundle extras = new Bundle();
      for (String key : CloudActivity.siteKeys) {
         String value = (String) siteDetails.get(key);
         if (value != null) {
            extras.putString(key, value);
         }
      }
   
      extras.putString("osname", "Android");
      extras.putString("osver", ApplicationManager.getOsVersion());
      extras.putString("devid", appManager.getAppDeviceId());
      extras.putString("devname", ApplicationManager.getDeviceModel());
      extras.putString("devtypeextended", ApplicationManager.getDeviceModel());
      extras.putString("clname", "Cloud Connector");
      extras.putString("clver", appManager.getVersionPrefix());
      extras.putString("clbuild", appManager.getVersionSuffix());
      extras.putString("macAddress", appManager.getMacAddress());
      
      String authMethod = (String) siteDetails.get("auth");
      String passwordField = null;
      if ("p".equals(authMethod)) {
         passwordField = "password";
      } else if ("c".equals(authMethod)) {
         passwordField = "p12pass";
      }

      if (passwordField != null) {
         extras.putCharArray(passwordField, savedPassword);
      }
      extras.putString("user", userName);
      extras.putString("tuntype", (String) siteDetails.get("tuntype"));
      
      // The Wi-Fi address is sent only when one is known, since getWifiIpAddress returns ""
      // otherwise.
      String ipv4Address = getWifiIpAddress(this);
      if  (!ipv4Address.equals("")) {
         extras.putString("wifi_ifaddr", ipv4Address);
      }
      
      boolean result = startCommand(R.string.connecting_message, R.string.msgClickToCancel,
            2, 5, true, extras, true);
      // The field is dropped right after the command is handed over, whether or not it started, so
      // the password is not held by this activity beyond this step.
      savedPassword = null;
      if (!result) {
         finishWithResult(false, null, false);
      } else {
         requestPending = true;
      }
   }
   
   /**
    * Chooses the next step: send the stored challenge response, or validate and connect using the
    * site details. With neither available, it closes with a disconnect result.
    */
   private void startConnecting() {
      if (challengeResponse != null) {
         Bundle extras = new Bundle();
         extras.putCharArray("response", challengeResponse);
         if (!startCommand(R.string.connecting_message, R.string.msgClickToCancel,
               3, 12, false, extras, true)) {
            Logger.error("cloud-debug: ConnectingTaskActivity::startConnecting: " + "failed to runCommand RESPONSE");
            finishWithResult(false, null, false);
         } else {
            requestPending = true;
         }
      } else if (siteDetails != null) {
         String authMethod = (String) siteDetails.get("auth");
         boolean must_check_valid = false;
         // Auth methods "c" and "t" use a local certificate, so its validity dates are checked
         // before any request is sent.
         if (authMethod.equals("c") || authMethod.equals("t")) {
            must_check_valid = true;
         }
         if (must_check_valid) {
            // The stored entry only supplies the file name; the dates are then read from the file
            // itself, using the certificate password from the intent.
            Map certDetails = appManager.findCertificate((String) siteDetails.get("p12file"));
            String p12FileName = (String) certDetails.get("p12file");
            certDetails = Utils.getCertInfoFromFile(p12FileName, password);
            if (certDetails == null) {
               Logger.error("In ConnectingTaskActivity.startConnecting(): failed to load certificate details from file=" + p12FileName);  
               errorMessage = getString(R.string.msgCertLoadErr);
               showDialog(DialogId.ERROR.code);
               return;
            } else {
               int validityStatus = checkCertificateValidity2(certDetails);
               // Any status other than 0 shows the error dialog and returns without contacting the
               // service.
               switch (validityStatus) {
               case 0:
                  break;
               case 1:
                  errorMessage = getString(R.string.msgCertInvalidExp);
                  showDialog(DialogId.ERROR.code);
                  return;
               case -1:
                  errorMessage = getString(R.string.msgCertInvalidNotB);
                  showDialog(DialogId.ERROR.code);
                  return;
               case -2:
                  errorMessage = getString(R.string.msgCertInvalidParse);
                  showDialog(DialogId.ERROR.code);
                  return;
               default:
                  Logger.error("In ConnectingTaskActivity.startConnecting(): unexpeted return value from checkCertificateValidity() rc = " + Integer.toString(validityStatus));
                  showDialog(DialogId.ERROR.code);
                  return;

               }
               
            }
         }
   
         Map site = siteDetails;
         Runnable connectCommand = new PrepareAndConnectRunnable(this);
   
         // Without a stored CA certificate, the server's certificate is fetched first from host
         // and port. Its reply reaches onResult with reqCode 1, which continues to
         // prepareVpnAndConnect. With one stored, the connect runnable runs at once.
         if (Utils.isNullOrEmpty((String) site.get("cacert"))) {
            Bundle extras = new Bundle();
            extras.putString("host", (String) site.get("host"));
            extras.putString("port", (String) site.get("port"));
            if (!startCommand(R.string.retrieving_certificate,
                  R.string.verify_failed, 1,
                  6, true, extras, false)) {
               Toast.makeText(this, "Service is handling another request",
                     Toast.LENGTH_LONG).show();
               finishWithResult(false, null, false);
            } else {
               requestPending = true;
            }
         } else {
            connectCommand.run();
         }
   
      } else {
         Logger.error("cloud-debug: ConnectingTaskActivity::startConnecting: failed to runCommand");
         finishWithResult(false, null, false);
      }
   
   }
   
   @Override
   public final void onResult(int reqCode, int repType, boolean repStatus, Bundle res) {
      // Every reply clears requestPending before it is handled, so a later DISCONNECTED status can
      // close the activity unless a new command is sent.
      super.onResult(reqCode, repType, repStatus, res);
   
      requestPending = false;
      if (reqCode == 1) {
         // The fetched CA certificate is stored only when both the saved fingerprint and CN match
         // the reply; otherwise the site keeps no cacert, but the connection still proceeds.
         if (siteDetails.get("fingerprint") != null
               && ((String) siteDetails.get("fingerprint")).equals(res
                     .getString("fingerprint"))
               && siteDetails.get("cn") != null
               && ((String) siteDetails.get("cn")).equals(res
                     .getString("cn"))) {
            siteDetails.put("cacert", res.getString("cacert"));
         }
         prepareVpnAndConnect(password);
      } else {
         switch (repType) {
         case 12:
            boolean done = res.getBoolean("done");
            // When done, the final challenge is handed to PasswordStoreRunnable, posted to this
            // thread's queue so it runs after this callback returns. Otherwise the challenge goes
            // back to the caller with done false.
            if (done) {
               char[] finalPassword = res.getString("challenge").toCharArray();
               new Handler().post(new PasswordStoreRunnable(this, finalPassword));
            } else {
               finishWithResult(true, res.getString("challenge"), res.getBoolean("done"));
            }
            break;
         case 10:
            finishWithResult(false, null, false);
            break;
         case 19: {
            // A reply with cert_pass_req updates the stored policy keys that onPrepareDialog later
            // reads to describe the password rules.
            if (res.getBoolean("cert_pass_req")) {
               // password policy changed. 
               siteDetails.put("cert_pass_req", "true");
               siteDetails.put("cert_pass_alphanum", Boolean.toString(res.getBoolean("cert_pass_alphanum")));
               siteDetails.put("cert_pass_min_len", Integer.toString(res.getInt("cert_pass_min_len")));
               siteDetails.put("cert_pass_min_complex", Integer.toString(res.getInt("cert_pass_min_complex")));
            }
            int pwPolicy = res.getInt("password_policy");
            PasswordPolicy[] pwPolicies = PasswordPolicy.values();
            PasswordPolicy policy = PasswordPolicy.NEW_PASSWORD;
            // The policy index must be a valid PasswordPolicy ordinal; anything else is logged and
            // no dialog is shown.
            if (pwPolicy < 0 || pwPolicy >= pwPolicies.length) {
               Logger.error("In ConnectingTaskActivity: got illegal value in POLICY_COMPLIANCE, password_policy=" + Integer.toString(pwPolicy));
               break;
            }
            policy = pwPolicies[pwPolicy];
            if (policy == PasswordPolicy.STRONGER_PASSWORD) {
               passwordChangeRequired = true;
            }
            // Any valid policy opens the set-password dialog; only STRONGER_PASSWORD also asks for
            // the old password.
            showDialog(DialogId.SET_PASSWORD.code);           
            break;
         }
         case 5:
            if (res != null && siteDetails != null) {
               siteDetails.put("expiration", Long.toString(res.getLong("expiration")));
               long ssStart = res.getLong("session_start");
               // A start of 0 is replaced by the current time in seconds, matching the unit of
               // currentTimeMillis()/1000.
               if (ssStart == 0) {
                  ssStart = System.currentTimeMillis()/1000;
               }
               siteDetails.put("session_start", Long.toString(ssStart));
         
               if (res.getBoolean("cert_pass_req")) {
                  // password policy has been changed
                  siteDetails.put("cert_pass_req", "true");
                  siteDetails.put("cert_pass_alphanum", Boolean.toString(res.getBoolean("cert_pass_alphanum")));
                  siteDetails.put("cert_pass_min_len", Integer.toString(res.getInt("cert_pass_min_len")));
                  siteDetails.put("cert_pass_min_complex", Integer.toString(res.getInt("cert_pass_min_complex")));
                  // The policy keys are persisted at once only when a policy is required; clearing
                  // the flag in the else branch only updates the in-memory map.
                  appManager.saveAll();
               } else {
                  if ("true".equals(siteDetails.get("cert_pass_req"))) {
                     // cert_pass_req is no longer required
                     siteDetails.put("cert_pass_req", "false");
                  }
               }
            }
               
            // this null signals that we do not need an OK from the user in order to continue
            if (finalMessage != null) {
               if (progressDialog != null) {
                  progressDialog.dismiss();
                  progressDialog = null;
               }
               // The progress dialog is removed first so the final message is not shown beneath
               // it.
               showDialog(-99);
               showFinalMessage = repStatus;
            } else {
               finishWithResult(repStatus, null, false);
            }
            // finish() only schedules teardown, so this check still runs after finishWithResult. A
            // rooted device with the secure flag gets a warning notification and toast; otherwise
            // the certificate is installed.
            if (appManager.isRooted() && appManager.getSecureFlag()) {
               androidx.core.app.NotificationCompat.Builder mBuilder =
                     new androidx.core.app.NotificationCompat.Builder(this).
                     setSmallIcon(R.drawable.notification_icon).
                     setContentTitle(getResources().getString(R.string.msgWarning)).
                     setContentText(getResources().getString(R.string.msgNoRoot));
               NotificationManager mNotificationManager =
                     (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
               mNotificationManager.notify(1, mBuilder.build());
               Toast.makeText(this, R.string.msgNoRoot, Toast.LENGTH_LONG).show();
               Logger.info("Device is rooted - don't connect");
            } else {
               appManager.installCertificate();
            }
            break;
         case 11:
            if (progressDialog != null) {
               progressDialog.dismiss();
               progressDialog = null;
            }
            finishWithResult(false, null, false);
            break;
         case 20:
            // The reply is kept so dialog 200 and onSaveInstanceState can read its CN and
            // fingerprint, and it is passed as the args for dialog 20.
            lastReply = res;
            showDialog(20, res);
            break;
         default:
            // The reply type indexes messageTypeNames, so it must lie within that array.
            Logger.info("In ConnectingTaskActivity: got an unexpected reply with type " + MessageConstants.messageTypeNames[repType]);
            finishWithResult(false, null, false);
         }
      }
   }

   /**
    * Marks a request sent from one of the dialogs' listeners as outstanding, as the requests sent
    * from here are.
    */
   final void setRequestPending(boolean pending) {
      requestPending = pending;
   }

   @Override
   public final void onNotify(int noteType, String errorDescription, String errorTypeMessage) {
      super.onNotify(noteType, errorDescription, errorTypeMessage);
   
      // A notification ends the outstanding request just as a reply does.
      requestPending = false;
   }

   @Override
   protected final void onProgressCancel(Dialog prDialog, View cancelButton, int msgType) {
      // Only the connect and challenge-response commands, started here with 2 and 3, react to
      // cancel. The dialog stays open with a "requested" note and no cancel button, and is kept so
      // a later reply or disconnect can dismiss it.
      if (msgType == 2 ||
          msgType == 3) {
         releaseCommand(false);
         TextView msgView = (TextView) prDialog.findViewById(R.id.txtProgressMessageId);
         msgView.setText(R.string.msgRequested);
         msgView.setSingleLine();

         cancelButton.setVisibility(View.GONE);
         msgView.requestLayout();
         progressDialog = prDialog;
      }
   }

   @Override
   public final void onStateUpdate(ConnectionState state) {
      if (state == ConnectionState.DISCONNECTED) {
         // While waiting for startup, DISCONNECTED means the service is ready, so the connection
         // starts now.
         if (waitingForStartup) {
            waitingForStartup = false;
            startConnecting();  
         } else {
            // With a command still pending, the disconnect is ignored and the reply decides the
            // outcome; otherwise all open dialogs are dismissed and the caller gets a disconnect
            // result.
            if (!requestPending) {
               if (certChangeDialog != null) {
                  certChangeDialog.dismiss();
                  certChangeDialog = null;
               }
               if (fingerprintDialog != null) {
                  fingerprintDialog.dismiss();
                  fingerprintDialog = null;
               }
               if (progressDialog != null) {
                  progressDialog.dismiss();
                  progressDialog = null;
               }
               if (setPasswordDialog != null) {
                  setPasswordDialog.dismiss();
                  setPasswordDialog = null;
               }
               finishWithResult(false, null, false);
            } 
         }
         return;
      }
      logMessage("ConnectingTaskActivity: got status update: " + state.toString() + ". Waiting for ccc reply");
   }

   @Override
   public final void onComplete() {
      finishWithResult(false, null, false);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case 0:
         boolean vpnPrepared;
         // Request code 0 is the VPN permission screen; a cancelled result or a duplicate delivery
         // closes with a disconnect.
         if (!awaitingPrepareResult || resultCode != Activity.RESULT_OK) {
            vpnPrepared = false;
         } else {
            vpnPrepared = true;
            // make the callback single-use
            awaitingPrepareResult = false;
         }
   
         if (vpnPrepared) {
            runConnectCommand();
         } else {
            finishWithResult(false, null, false);
         }
         break;
      default:
         logMessage("Unknown request code " + requestCode);
      }
   }

   @Override
   public void onClick(DialogInterface dialog, int buttonId) {
      // After the base class handles a dialog button, the activity always closes with a disconnect
      // result.
      super.onClick(dialog, buttonId);
      finishWithResult(false, null, false);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Listeners are registered before startConnecting can run, so status updates and replies
      // from the first command are not missed.
      appManager.getConnector().setOsDisconnectListener(this);
      appManager.getConnector().setStatusChangeListener(this);
   
      Intent myIntent = getIntent();
      siteId = myIntent.getIntExtra("siteID", -1);
      siteDetails = ((ApplicationManager) getApplication()).getSite(siteId);
      userName = Utils.getIntentString(myIntent, "user");
      challengeResponse = myIntent.getCharArrayExtra("response");
      password = myIntent.getCharArrayExtra("password");
   
      // A fresh start connects at once unless the service is still STARTING_UP, in which case
      // onStateUpdate starts the connection later. A recreated activity only restores state and
      // sends nothing new.
      if (!isRestored()) {
         if (appManager.getConnector().getStatus() != ConnectionState.STARTING_UP) {
            // service is up
            waitingForStartup = false;
            startConnecting();
         } else {
            // need to wait for service to start up
            waitingForStartup = true;
         }
      } else {
         // The whole saved bundle becomes lastReply because onSaveInstanceState stored the
         // certificate fields under the reply's own keys.
         lastReply  = savedInstanceState;
         finalMessage = savedInstanceState.getCharArray("final_msg");
         passwordChangeRequired = savedInstanceState.getBoolean("change_password");
         requestPending = savedInstanceState.getBoolean("outstanding_request");
         // The saved site map is used only when the site can no longer be looked up by ID.
         if ((siteDetails == null) && (savedInstanceState.containsKey("siteBundle"))) {
            Serializable bundle = savedInstanceState.getSerializable("siteBundle");
            if (bundle instanceof Map<?,?>) {
               siteDetails = (Map) bundle;
            }
         }
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
   
      // The set-password dialog cannot be cancelled; its text and listeners are filled in each
      // time in onPrepareDialog.
      if (id == DialogId.SET_PASSWORD.code) {
         LayoutInflater passwordInflater = LayoutInflater.from(this);
         View pwdView = passwordInflater.inflate(R.layout.password_prompt, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.set_password)
                .setCancelable(false)
                .setView(pwdView);
         setPasswordDialog = builder.create();
         dialog = setPasswordDialog;
      } else if (id == -99) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setCancelable(false)
                .setTitle("")
                .setMessage("")
                .setPositiveButton(R.string.ok, new FinalMessageOkListener(this));
         dialog = builder.create();
      } else if (id == 20) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setCancelable(false)
                .setTitle(R.string.cert_replace_title)
                .setIcon(R.drawable.warning)
                .setMessage(R.string.cert_change_text1)
                .setNegativeButton(R.string.no, new ContinueClickListener(this))
                .setNeutralButton(R.string.querycrt_help, new ShowDialogClickListener(this))
                .setPositiveButton(R.string.yes, new SaveCredentialsClickListener(this));
         certChangeDialog = builder.create();
         dialog = certChangeDialog;
      } else if (id == 200) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         if (!lastReply.getString("cn").equals(siteDetails.get("cn"))) {
            builder.setMessage(String.format(getString(R.string.cn_and_fingerprint_changed), lastReply.getString("cn"),  siteDetails.get("cn")));
         } else if (!lastReply.getString("fingerprint").equals(siteDetails.get("fingerprint"))) {
            builder.setMessage(String.format(getString(R.string.fingerprint_changed),lastReply.getString("fingerprint"), siteDetails.get("fingerprint")));
         }
         builder.setTitle(R.string.cert_change_text)
                .setNeutralButton(R.string.ok, new DismissAndShowListener(this));
         fingerprintDialog = builder.create();
         dialog = fingerprintDialog;
      } else {
         dialog = super.onCreateDialog(id);
      }
      
      return dialog;
   }
   
   @Override
   protected void onDestroy() {
      if  (appManager != null) {
         appManager.getConnector().removeOsDisconnectListener(this);
         appManager.getConnector().removeStatusChangeListener(this);
      }
      super.onDestroy();
   }
   
   @Override
   protected void onPause() {
      super.onPause();
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      if (id == DialogId.SET_PASSWORD.code) {
         TextView textView = (TextView) dialog.findViewById(R.id.message);
         // This local EditText shadows the certificate-password field of the same name.
         EditText password = (EditText) dialog.findViewById(R.id.text_edit_password_replay);
         Button submitButton = (Button) dialog.findViewById(R.id.submit_button);
         boolean requireOldPassword = passwordChangeRequired;
         StringBuilder sb = new StringBuilder();
         Resources res = getResources();

         if (passwordChangeRequired) {
            sb.append(res.getString(R.string.msgUpdateSecPol));
            dialog.findViewById(R.id.oldPasswordText).setVisibility(View.VISIBLE);
         } else {
            sb.append(res.getString(R.string.msgUpdateSecPol2));
         }
         sb.append('\n');
         // Builds the rules text from the stored policy keys; for min_len "8", alphanum "true" and
         // min_complex "2" it yields the minimum-length line, the alphanumeric line and the
         // at-least-2 line.
         sb.append(String.format(res.getString(R.string.msgPassPolMinLen), siteDetails.get("cert_pass_min_len")));
         
         if ("true".equals(siteDetails.get("cert_pass_alphanum"))) {
            sb.append(res.getString(R.string.msgPassPolMustBe));
            sb.append('\n');
         }
         // Integer.decode also accepts hex or octal prefixes; a complexity of 0 omits the line.
         if (Integer.decode((String) siteDetails.get("cert_pass_min_complex")) > 0) {
            sb.append(String.format(res.getString(R.string.msgPassPolIncludeAtLeast), siteDetails.get("cert_pass_min_complex")));
            sb.append('\n');
         }
         textView.setText(sb.toString());
         password.setOnEditorActionListener(new EditorActionListener(this, submitButton));
         // Listeners are reattached on every display so they capture the current dialog and the
         // current passwordChangeRequired value.
         submitButton.setOnClickListener(new ChangePasswordClickListener(this, dialog, requireOldPassword));      
      } else if (id == -99) {
         AlertDialog alertDialog = (AlertDialog) dialog;
         // Wraps the char array directly, so the message reaches the dialog without building a
         // String.
         alertDialog.setMessage(CharBuffer.wrap(finalMessage));
      } else {
         super.onPrepareDialog(id, dialog);
      }   
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
      if (id == 20) {
         AlertDialog alertDialog = (AlertDialog) dialog;
         // Composes HTML with the middle warning text in red and bold CN and fingerprint labels,
         // filled from the reply passed as args.
         String message = String.format("%1$s <font color='#FF0000'>%2$s</font> %3$s<br>"
               + "<b>%4$s</b> %5$s<br>"
               + "<b>%6$s</b> %7$s",
            getString(R.string.cert_change_text1), 
            getString(R.string.cert_change_text2), 
            getString(R.string.cert_change_text3), 
            getString(R.string.cn), 
            args.getString("cn"), 
            getString(R.string.fingerprint),
            args.getString("fingerprint"));
      
         alertDialog.setMessage(Html.fromHtml(message));
         super.onPrepareDialog(id, dialog, args);
      } else {
         // Dialogs other than 20 ignore args and use the two-argument preparation.
         onPrepareDialog(id, dialog);
      }
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outData) {
      if (lastReply != null) {
         // The certificate fields are saved under the reply's own keys so the restored bundle can
         // serve directly as lastReply.
         outData.putString("cn", lastReply.getString("cn"));
         outData.putString("cacert", lastReply.getString("cacert"));
         outData.putString("fingerprint", lastReply.getString("fingerprint"));
      }
      outData.putCharArray("final_msg", finalMessage);
      outData.putBoolean("change_password", passwordChangeRequired);
      outData.putBoolean("outstanding_request", requestPending);
      if (siteDetails != null) {
         // The cast requires siteDetails to be a HashMap at this point.
         outData.putSerializable("siteBundle", (HashMap<String,String>) siteDetails);
      }
      super.onSaveInstanceState(outData);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // When the activity stops for good rather than for a configuration change, any unanswered
      // dialog is dismissed and the service is told not to continue. requestPending is set so the
      // resulting disconnect waits for the reply.
      if (!isChangingConfigurations()) {
         if (setPasswordDialog != null) {
            setPasswordDialog.dismiss();
            setPasswordDialog = null;
            Bundle suppBundle = new Bundle();
            suppBundle.putBoolean("continue", false);
            if (!startCommand(R.string.disconnecting, R.string.disconnect_failed, 0, 19, false, suppBundle, false)) {
               Logger.error("In ConnectingTaskActivity: failed to disconnect");
            } else {
               requestPending = true;
            }
         }
         // An open certificate-change or fingerprint dialog is abandoned the same way, with a
         // separate command that carries no extras.
         if (certChangeDialog != null || fingerprintDialog != null) {
            if (fingerprintDialog != null) {
               fingerprintDialog.dismiss();
               fingerprintDialog = null;
            }
            if (certChangeDialog != null) {
               certChangeDialog.dismiss();
               certChangeDialog = null;
            }
            if (!startCommand(R.string.disconnecting, R.string.disconnect_failed, 0, 21, true, null, false)) {
               Logger.error("In ConnectingTaskActivity: failed to disconnect");
            } else {
               requestPending = true;
            }
         }
      }   
   }
}
