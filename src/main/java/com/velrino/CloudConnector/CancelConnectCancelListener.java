/*
 * Dialog button handler that only cancels the dialog and leaves the connection attempt as it is.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class CancelConnectCancelListener implements DialogInterface.OnClickListener {

    CancelConnectCancelListener(MainHandler handler) {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        dialog.cancel();
    }

}
