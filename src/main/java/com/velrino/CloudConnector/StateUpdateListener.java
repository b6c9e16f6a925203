/*
 * Listener notified with only the new connection state, with no extra data.
 */
package com.velrino.CloudConnector;

public interface StateUpdateListener {
    void onStateUpdate(ConnectionState state);
}
