/*
 * Cancel handler for the password dialog that clears the activity's password by setting it to
 * null, then cancels the dialog.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

/**
 * Clears the password and cancels the dialog.
 */

final class PasswordCancelListener implements DialogInterface.OnClickListener {
   private CertificateListActivity activity;

   PasswordCancelListener(final CertificateListActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int id) {
      activity.setPassword(null);
      // cancel, unlike dismiss, also runs any cancel listener set on the dialog.
      dialog.cancel();
   }
}
