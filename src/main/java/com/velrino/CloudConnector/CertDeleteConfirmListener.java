package com.velrino.CloudConnector;

import android.content.DialogInterface;

import java.util.Map;

/**
 * OK of the delete-certificate dialog: deletes the certificate and restores the selection index by alias.
 */

final class CertDeleteConfirmListener implements DialogInterface.OnClickListener {
   private CertificateListActivity activity;

   CertDeleteConfirmListener(final CertificateListActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int item) {
      // The key is read before deleteCertificate, so the selection can be found again by alias
      // rather than by its old index. "p12file" takes precedence over "alias".
      String alias = null;

      if ((activity.selectedIndex >= 0)
            && (activity.selectedIndex < activity.certificates.size())) {
         final Map<String, String> hashCert =
            activity.certificates.get(activity.selectedIndex);
         if (hashCert.containsKey("p12file")) {
            alias = hashCert.get("p12file");
         } else if (hashCert.containsKey("alias")) {
            alias = hashCert.get("alias");
         } else {
            alias = null;
         }
      }
      activity.deleteCertificate(activity.selectedPosition);
      // An out-of-range index, an entry with neither key, or an empty list leaves the selection at
      // -1.
      if ((alias != null)
            && (activity.certificates.size() > 0)) {
         activity.selectedIndex = activity.appManager.findCertIndex(alias);
      } else {
         activity.selectedIndex = -1;
      }
   }
}
