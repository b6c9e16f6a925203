/*
 * View click listener that dismisses the one dialog given to its constructor, so any button wired
 * to it closes that dialog.
 */
package com.velrino.CloudConnector;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the given dialog.
 */

final class DismissDialogListener implements View.OnClickListener {
   private Dialog dialog;

   DismissDialogListener(final CertificateListActivity activity,
         final Dialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onClick(final View view) {
      dialog.dismiss();
   }
}
