package com.velrino.CloudConnector;

import android.app.Dialog;
import android.view.View;

/**
 * Cancels the running search for files to import and dismisses the search dialog.
 */

final class CancelSearchListener implements View.OnClickListener {
   private CertificateListActivity activity;
   private Dialog dialog;

   CancelSearchListener(final CertificateListActivity certificatelistactivity,
         final Dialog d) {
      activity = certificatelistactivity;
      dialog = d;
   }

   @Override
   public final void onClick(final View view) {
      // The task checks isCancelled once per directory and then stops.
      if (activity.importTask != null) {
         activity.importTask.cancel(false);
         activity.importTask = null;
      }
      dialog.dismiss();
   }
}
