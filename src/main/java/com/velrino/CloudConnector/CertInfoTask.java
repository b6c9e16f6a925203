package com.velrino.CloudConnector;

/**
 * Selects the certificate with the given alias and shows its information dialog.
 */

final class CertInfoTask implements Runnable {
   private CertificateListActivity activity;
   private String alias;

   CertInfoTask(final CertificateListActivity activity, final String alias) {
      this.activity = activity;
      this.alias = alias;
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
