/*
 * Receives a lookup result, with a null address when resolution failed, plus the caller's token.
 */
package com.velrino.CloudConnector;

import java.net.InetAddress;

public interface OnResolvedListener {

    void onResolved(InetAddress address, Object token);
}
