/*
 * Button handler that only cancels its dialog, which fires any cancel listener set on it.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class SiteCreateCancelListener implements DialogInterface.OnClickListener {

    SiteCreateCancelListener() {
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
