/*
 * Runnable that shows a long toast saying a certificate with the chosen alias already exists,
 * using the held activity as the context.
 */
package com.velrino.CloudConnector;

import android.widget.Toast;

/**
 * Helper class showing alias exists toast.
 */

final class AliasExistsToast implements Runnable {
   private CertificateListActivity activity;

   AliasExistsToast(final CertificateListActivity act) {
      activity = act;
   }

   @Override
   public final void run() {
      Toast.makeText(
            activity,
            "A certificate with this alias already exist",
            Toast.LENGTH_LONG).show();
   }
}
