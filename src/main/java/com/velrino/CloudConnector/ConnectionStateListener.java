/*
 * Listener that receives a new connection state together with a Bundle of extras.
 */
package com.velrino.CloudConnector;

import android.os.Bundle;

public interface ConnectionStateListener {
    public void onStateChanged(ConnectionState state, Bundle bundle);
}
