/*
 * Closes the dialog and enables cloudConnectBn again, so the button in SiteCreateActivity can be
 * pressed once more.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;
import android.widget.Button;

final class SiteCreateDismissListener implements DialogInterface.OnClickListener {

    private SiteCreateActivity activity;

    SiteCreateDismissListener(SiteCreateActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        ((Button)activity.findViewById(R.id.cloudConnectBn)).setEnabled(true);
    }
}
