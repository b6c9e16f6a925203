package com.velrino.CloudConnector;

import android.os.Bundle;

/**
 * After the base class handles each callback, forwards connector.status to the status listener.
 */
final class ServiceResponseCallback extends ServiceResponseLogger {

    private CloudConnector connector;

    ServiceResponseCallback(final CloudConnector connector) {
        super(connector);
        this.connector = connector;
    }

    @Override
    final void _logReply(int state, boolean isAuthenticated, Bundle params) {

        // The base class runs first, so any change it makes to connector.status is what the
        // listener receives.
        super._logReply(state, isAuthenticated, params);
        // With no status listener set, the update is handled only by the base class.
        if (connector.statusListener != null) {
            connector.statusListener.onStateUpdate(connector.status);
        }
    }

    @Override
    final void _logError(String stateText, String stateCodeText) {

        super._logError(stateText, stateCodeText);
        if (connector.statusListener != null) {
            connector.statusListener.onStateUpdate(connector.status);
        }
    }

}
