/*
 * Runnable that, once run, raises RECONNECT_TIMEOUT on the service through changeState.
 */
package com.velrino.VPN;

final class ReconnectTimeoutTask implements Runnable {
    private Service service;
    
    ReconnectTimeoutTask(final Service service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        this.service.changeState(ServiceEvent.RECONNECT_TIMEOUT);
    }
}
