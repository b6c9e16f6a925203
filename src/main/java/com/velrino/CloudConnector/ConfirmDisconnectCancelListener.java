/*
 * Declining the disconnect confirmation only cancels the dialog, and no command is sent to the
 * handler.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class ConfirmDisconnectCancelListener implements DialogInterface.OnClickListener {

    ConfirmDisconnectCancelListener(MainHandler handler) {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        dialog.cancel();
    }

}
