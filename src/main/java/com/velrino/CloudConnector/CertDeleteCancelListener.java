package com.velrino.CloudConnector;

import android.content.DialogInterface;

/**
 * Handler for the Cancel button of the delete-certificate dialog.
 */

final class CertDeleteCancelListener implements DialogInterface.OnClickListener {
   /**
    * cancel() also fires any cancel listener of the dialog.
    */
   CertDeleteCancelListener() {}

   @Override
   public final void onClick(final DialogInterface dialog, final int id) {
      dialog.cancel();
   }
}
