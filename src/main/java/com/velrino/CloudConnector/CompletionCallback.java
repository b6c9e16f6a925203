/*
 * Single-method callback that carries no data, only the onComplete signal.
 */
package com.velrino.CloudConnector;

public interface CompletionCallback {
    public void onComplete();
}
