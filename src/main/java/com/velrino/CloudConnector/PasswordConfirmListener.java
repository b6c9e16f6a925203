package com.velrino.CloudConnector;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Click handler for OK of the certificate-password dialog.
 * Depending on the pending action, renews, loads certificate details
 * or imports, using the entered password.
 */

final class PasswordConfirmListener implements DialogInterface.OnClickListener {
   private CertificateListActivity activity;
   private View view;
   PasswordConfirmListener(final CertificateListActivity activity, final View v) {
      this.activity = activity;
      view = v;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int id) {
      // got password from dialog
      final EditText editPassword = (EditText) view.findViewById(R.id.new_password);
      // The field is read twice, once for setPassword and once more for renewal, so each call gets
      // its own conversion.
      activity.setPassword(Utils.concatChars(editPassword.getText()));
      switch (activity.pendingAction) {
      case DO_RENEW:
         activity.sendRenewRequest(Utils.concatChars(editPassword.getText()));
         break;
      case DO_LOAD:
         // The load runs with the pending alias. A progress dialog is created only when the field
         // is null, so repeated confirms do not stack dialogs.
         new LoadCertDetailsTask(activity).execute(activity.certFiles);
         // show progress while loading
         if (activity.progressDialog == null) {
            activity.progressDialog = ProgressDialog.show(
                  activity, "", activity.getText(R.string.loading_certificate), true);
         }
         break;
      case DO_IMPORT:
         activity.doImport();
         break;
      default:
         Logger.info("In CertificateListActivity: unknown state in mNextStage = "
               + activity.pendingAction.toString());
         break;
      } // switch (pendingAction)
      // clear for next use
      editPassword.setText("");
   }
}
