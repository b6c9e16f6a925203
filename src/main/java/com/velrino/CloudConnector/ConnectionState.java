/*
 * Enumerates connection states, each tied to an Android string resource id. getStringResId returns
 * that id so a state can be shown as localized text.
 */
package com.velrino.CloudConnector;

public enum ConnectionState {
    STARTING_UP(R.string.connection_status_starting),
    NO_INTERNET(R.string.connection_status_no_network),
    DISCONNECTED(R.string.connection_status_disconnected),
    CONNECTING(R.string.connection_status_connecting),
    RECONNECTING(R.string.connection_status_reconnecting),
    NO_SITE_DEFINED(R.string.connection_status_no_site),
    CONNECTED(R.string.connection_status_connected);

    private final int stringResId;

    ConnectionState(int stringResId) {
        this.stringResId = stringResId;
    }

    public final int getStringResId() {
        return this.stringResId;
    }
}
