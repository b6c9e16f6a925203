/*
 * Handles the confirm button of the certificate password dialog. If the two entries differ or
 * break the site's password policy, an error line is shown and the dialog stays open. On success
 * the p12 file is re-encrypted, from a password derived from the device id and stored salt to the
 * new one, and the certificate and site records are updated and saved. Both text fields are
 * cleared in every case.
 */
package com.velrino.CloudConnector;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrino.VPN.Certificate;

import java.util.Arrays;
import java.util.Map;

final class PasswordDialogClickListener implements View.OnClickListener {

    private EditSiteActivity activity;
    private Dialog dialog;
    
    PasswordDialogClickListener(final EditSiteActivity activity, Dialog dialog) {
        
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {

        EditText editpwd = (EditText)dialog.findViewById(R.id.certpass);
        EditText editrepeat = (EditText)dialog.findViewById(R.id.repeatpass);
        TextView err = (TextView)dialog.findViewById(R.id.dlgPasswordError);

        char[] pwd = Utils.concatChars(editpwd.getText());
        char[] repeat = Utils.concatChars(editrepeat.getText());

        // The mismatch check comes before the policy check, so only one error message is shown at
        // a time.
        if (!Arrays.equals(repeat, pwd)) {
            err.setText(R.string.password_mismatch);
            err.setVisibility(View.VISIBLE);
        } else if (!Utils.meetsPasswordPolicy(pwd, activity.siteConfig)) {
            err.setText(R.string.password_no_policy);
            err.setVisibility(View.VISIBLE);
        } else {
            err.setVisibility(View.GONE);
            Map<String, String> cert = activity.appManager.findCertificate(activity.p12File);
            // we don't need the repeat password anymore
            Utils.wipe(repeat);
            // Rebuilds the password the p12 file is currently encrypted with from the device id
            // and the certificate's stored salt; null means no password could be derived.
            char[] oldpwd = PasswordGenerator.generatePassword(Utils.getDeviceId(activity),
                    Utils.stringToBytes(cert.get("cert_pass_salt")), false);
            if (oldpwd != null) {
                int rc = Certificate.recode(activity.p12File, oldpwd, pwd);
                // Only rc 0 updates the records; any other value is just logged.
                if (rc == 0) {
                    // The salt is removed and cert_pass_req is set because the file is now
                    // protected by the user's password instead of a derived one.
                    cert.remove("cert_pass_salt");
                    cert.put("cert_pass_req", "true");
                    activity.siteConfig.put("p12file", activity.p12File);
                    activity.siteConfig.put("certuser", cert.get("certuser"));
                    String certType = cert.get("type");
                    // A missing type counts as pkcs#12; any type other than pkcs#12 or KeyChain
                    // keeps the site's current auth setting.
                    if ((certType == null) || ("pkcs#12".equals(certType))) {
                        activity.siteConfig.put("auth", "c");
                        activity.siteConfig.put("authString", activity.authMethodNames[0]);
                    } else if ("KeyChain".equals(certType)) {
                        activity.siteConfig.put("auth", "t");
                        activity.siteConfig.put("authString", activity.authMethodNames[6]);
                    }
                    activity.authMethodPref.setTitle(String.format(
                            activity.getResources().getString(R.string.auth_method_pubkey_pref),
                            cert.get("certuser")));
                    activity.appManager.saveAll();
                } else {
                    Logger.error("In EditSiteActivity: failed to re-encrypt the p12 file. rc = " +
                            Integer.toString(rc));
                }
            } else {
                Logger.error("In EditSiteActivity: certificate salt is invalid for certificate #" +
                        Integer.toString(activity.appManager.findCertIndex((String)activity.siteConfig.get("p12file"))));
            }

            // Clear the passwords from memory
            Utils.wipe(pwd); pwd = null;
            Utils.wipe(oldpwd); oldpwd = null;
            // The dialog closes once a valid password is entered, even if re-encryption or salt
            // lookup failed, and such failures appear only in the log.
            dialog.dismiss();
        }

        // Clear the passwords from the password fields
        editpwd.setText("");
        editrepeat.setText("");
    }

}
