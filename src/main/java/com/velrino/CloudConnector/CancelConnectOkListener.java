/*
 * On the confirming button of the cancel-connect dialog, ends the sync on the connector that the
 * application manager holds, reached through the MainHandler given at construction.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class CancelConnectOkListener implements DialogInterface.OnClickListener {

    private MainHandler handler;

    CancelConnectOkListener(MainHandler handler) {

        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Calls onSyncFinished(null, false) on the object returned by getConnector().
        handler.appManager.getConnector().onSyncFinished(null, false);
    }

}
