package com.velrino.CloudConnector;

/**
 * Selects the certificate with the given alias and shows its information dialog.
 */

final class CertInfoTask implements Runnable {
   private CertificateListActivity activity;
   private String alias;

   CertInfoTask(final CertificateListActivity act2, final String p2) {
      activity = act2;
      alias = p2;
   }

   @Override
   public final void run() {
      // The selection is set first, so the refreshed list and the dialog both show the certificate
      // for this alias.
      activity.selectedPosition = activity.appManager.findCertIndex(alias);
      activity.adapter.notifyDataSetChanged();
      activity.showDialog(DialogId.CERTIFICATE_INFO.code);
   }
}
