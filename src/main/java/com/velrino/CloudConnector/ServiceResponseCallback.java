/*
 * Extends the logging response handler so that every reply or error is also pushed to the
 * connector's statusListener. The parent handling runs first, so the listener gets
 * connector.status as it stands afterwards. With no listener set, only the parent handling
 * happens.
 */
package com.velrino.CloudConnector;

import android.os.Bundle;

final class ServiceResponseCallback extends ServiceResponseLogger {

    private CloudConnector connector;

    ServiceResponseCallback(final CloudConnector connector) {
        super(connector);
        this.connector = connector;
    }

    @Override
    final void onReply(int type, boolean success, Bundle data) {

        super.onReply(type, success, data);
        if (connector.statusListener != null) {
            connector.statusListener.onStateUpdate(connector.status);
        }
    }

    @Override
    final void onError(String error, String description) {

        super.onError(error, description);
        if (connector.statusListener != null) {
            connector.statusListener.onStateUpdate(connector.status);
        }
    }

}
