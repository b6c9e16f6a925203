/*
 * Dialog button handler that dismisses the dialog, then has the activity remove managed dialog
 * 101, so a later showDialog for that id builds it anew.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

/**
 * Dismisses the dialog and removes dialog 101.
 */

final class RemoveDialogListener implements DialogInterface.OnClickListener {
   private CertificateListActivity activity;

   RemoveDialogListener(
         final CertificateListActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int id) {
      dialog.dismiss();
      activity.removeDialog(101);
   }
}
