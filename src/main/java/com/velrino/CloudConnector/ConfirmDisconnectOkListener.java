/*
 * Confirming the disconnect dialog sends CCC_REQUEST_USER_DISCONNECT through the MainHandler
 * passed in at construction.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class ConfirmDisconnectOkListener implements DialogInterface.OnClickListener {

    private MainHandler handler;

    ConfirmDisconnectOkListener(MainHandler handler) {

        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        handler.sendCommand(CccRequest.CCC_REQUEST_USER_DISCONNECT);
    }

}
