package com.velrino.CloudConnector;

import android.content.DialogInterface;

/**
 * Handler for Cancel button.
 */

final class CancelClickListener3 implements DialogInterface.OnClickListener {
   /**
    * The activity argument is unused. cancel() also fires any cancel listener of the dialog.
    */
   CancelClickListener3(final CertificateListActivity certificatelistactivity) {}

   @Override
   public final void onClick(final DialogInterface dialog, final int id) {
      dialog.cancel();
   }
}
