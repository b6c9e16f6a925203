package com.velrino.CloudConnector;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Base activity for certificate enrollment and renewal through CCC.
 * Sends the enrollment/renewal request and, on reply, loads the
 * certificate information from the received P12 file.
 */

class WithEnrollRenew extends CloudActivity {
   // sent enroll/renew command and waiting for reply from CC
   private boolean replyPending = false;
   // these should be wiped after use
   private char[] passwordChars;
   /**
    * Salt used to generate the certificate password. It is null when the caller supplied the
    * password, and it is zeroed once stored as hex.
    */
   private byte[] saltBytes;
   private String p12File;

   // whether a certificate password is required
   private boolean certPassRequired;

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onResult(final int ticket, final int sub,
         final boolean verbose, final Bundle data) {
      super.onResult(ticket, sub, verbose, data);
      boolean quit = false;
      String strSubject = "";
      String strExpiration = "";
      // Stays -1 for renewal, because only enrollment reports the index of an added certificate.
      int newPos = -1;

      if (replyPending) {
         switch (sub) {
         case 7: // enrolled
         case 8: // renewed
            // success has been reported
            if (data.containsKey("subject")) {
               strSubject =
                  Utils.getCertUser(data.getString("subject"), "/");
            } else {
               Logger.info("In WithEnrollRenew.onCCCReply():"
                     + " reply doesn't have SUBJECT");
            }
            if (data.containsKey("expiration")) {
               // Expiration arrives as seconds since the epoch and is kept as a decimal string of
               // milliseconds, as certificates keep not_after.
               strExpiration = Long.toString(data.getLong("expiration") * 1000);
            } else {
               Logger.info("In WithEnrollRenew.onCCCReply():"
                     + " reply doesn't have EXPIRATION");
            }

            // The password is wiped right after the file is read, before the details are stored.
            if (sub == 7) {
               // try to read details from the certificate
               final Map<String, String> hashCert =
                  Utils.getCertInfoFromFile(p12File, passwordChars);
               // wipe the password
               Utils.wipe(passwordChars);
               passwordChars = null;
               if (hashCert != null) {
                  // Stored as the string "true" or "false".
                  hashCert.put("cert_pass_req", Boolean.toString(certPassRequired));
                  if (saltBytes != null) {
                     // store the salt as hex bytes
                     final byte[] ba = saltBytes;
                     final StringBuilder sb = new StringBuilder();
                     // Hex is not zero-padded, e.g. bytes 0x0a and 0xff give "0xa 0xff".
                     for (int ii = 0; ii < ba.length; ii++) {
                        sb.append("0x");
                        sb.append(Integer.toString(ba[ii] & 0xff, 16));
                        sb.append(' ');
                     }
                     // delete last space
                     sb.deleteCharAt(sb.length() - 1);
                     hashCert.put("cert_pass_salt", sb.toString());
                     if (saltBytes != null) {
                        Arrays.fill(saltBytes, (byte) 0);
                     }
                  }
                  // now store this information also in storage
                  appManager.addCertificate(hashCert);
                  // position of the newly added certificate
                  newPos = this.appManager.getCertificateCount() - 1;
                  appManager.saveAll();
               } else {
                  quit = true;
                  Logger.info("In WithEnrollRenew.onCCCReply():"
                        + " failed to load certificate details");
               }
            } else if (sub == 8) {
               // update information stored for this file
               final Map<String, String> hashCert =
                  Utils.getCertInfoFromFile(p12File, passwordChars);
               if (hashCert != null) {
                  // fill in new data
                  this.appManager.updateCertificate(p12File, hashCert);
                  appManager.saveAll();
               } else {
                  quit = true;
                  Logger.info("In WithEnrollRenew.onCCCReply():"
                        + " failed to load certificate details");
               }
               passwordChars = null;
            }
            // A failure ends the activity with RESULT_CANCELED and no extras.
            if (quit) {
               // fail
               setResult(RESULT_CANCELED);
               finish();
               break;
            }

            // we successfully completed required activity
            final Intent aIntent = new Intent();
            aIntent.putExtra("certuser", strSubject);
            aIntent.putExtra("certnotafter", strExpiration);
            aIntent.putExtra("certPos", newPos);

            setResult(RESULT_OK, aIntent);
            // inform user as well
            final java.text.DateFormat df =
               new java.text.SimpleDateFormat(MessageConstants.DATE_FORMAT, Locale.ROOT);
            // A reply without an expiration leaves the date empty.
            final String strText = String.format(getString(
                  R.string.cert_for_enrolled), strSubject,
                  strExpiration.isEmpty() ? "" : df.format(new Date(Long.decode(strExpiration).longValue())));
            logMessage(strText);
            Toast.makeText(this, strText, Toast.LENGTH_LONG).show();
            finish();
            break;
         case 11:
            // we were in the progress dialog: remove here
            if (this instanceof EnrollActivity) {
               ((EnrollActivity) this).dismissProgress();
            }
            break;
         default:
            // ignore and keep waiting
            return;
         }
      }
      // by now we processed reply
      replyPending = false;
   }

   @Override
   public void onNotify(final int ticket, final String header, final String msg) {
      super.onNotify(ticket, header, msg);
      // A notification also ends the wait, so a reply arriving after it is ignored.
      replyPending = false;
   }

   /**
    * Invoke CCC to perform enrollment or renewal on the connected
    * certificate identity.
    *
    * @param regKey registration key; null for renewal
    * @param p12file
    *           name of the P12 file
    * @param p12pass
    *           password protecting the certificate; generated when null
    * @param gwName
    *           gateway hostname
    * @param port
    *           gateway port
    * @param gwFp
    *           gateway fingerprint
    * @param gwUser
    *           user CN
    * @param gwCA
    *           CA certificate
    * @param cloud
    *           cloud name
    * @param certPassReq
    *           whether a certificate password is required
    * @param silent
    *           whether to force silent operation
    */

   protected final void doEnrollOrRenew(final String regKey, final String p12file,
         char[] p12pass, final String gwName, final String port, final String gwFp,
         final String gwUser, final String gwCA, final String cloud,
         final boolean certPassReq, final boolean silent) {
      // If any gateway parameter is null or empty, nothing is sent and no state changes. cloud,
      // p12file and regKey are not checked here.
      if (Utils.isNullOrEmpty(gwName) || Utils.isNullOrEmpty(port)
            || Utils.isNullOrEmpty(gwFp) || Utils.isNullOrEmpty(gwUser)
            || Utils.isNullOrEmpty(gwCA)) {
         Logger.info("Missing parameters for doEnrollOrRenew.");
         return;
      }

      certPassRequired = certPassReq;

      // The password is generated from the device id and a fresh 12-byte salt. The salt is kept so
      // it can be stored with the certificate.
      if (p12pass == null) {
         // password is generated from the device id and a fresh salt
         saltBytes = new byte[12];
         p12pass = PasswordGenerator.generatePassword(Utils.getDeviceId(this), saltBytes, true);
      } else {
         saltBytes = null;
      }
      // we're going to wait for response
      final int msg = (regKey != null) ?
            R.string.enroll_gettingcert : R.string.enroll_renewingcert;
      final int title = (regKey != null) ?
            R.string.enroll_enroll : R.string.enroll_renew;
      // Same sub-codes as handled in onResult: 7 for enrollment, 8 for renewal.
      final int subCode = (regKey != null) ? 7 : 8;

      final Bundle data = new Bundle();
      if (regKey != null) {
         data.putCharArray("regkey", Utils.concatChars(regKey));
      }
      data.putString("host", gwName);
      data.putString("port", port);
      data.putString("fingerprint", gwFp);
      data.putString("cn", gwUser);
      data.putString("cacert", gwCA);
      data.putString("cloud", cloud);
      data.putString("p12file", p12file);
      data.putCharArray("p12pass", p12pass);
      // specifies what OS are we working on
      data.putString("osname", "Android");

      // client version
      if (this.appManager != null) {
         data.putString("clver", this.appManager.getVersionPrefix());
      }
      // Must be set, or onResult ignores the reply.
      replyPending = true;
      // enroll if regkey is specified, otherwise renew
      startCommand(title, msg, 0, subCode, true, data, silent);
      // kept until the reply arrives
      this.passwordChars = Arrays.copyOf(p12pass, p12pass.length);
      this.p12File = p12file;
   }
}
