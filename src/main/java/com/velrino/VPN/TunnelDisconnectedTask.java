/*
 * Runnable that, once run, raises TUNNEL_DISCONNECTED on the service through changeState.
 */
package com.velrino.VPN;

final class TunnelDisconnectedTask implements Runnable
{
    private Service service;
    
    TunnelDisconnectedTask(final Service service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        this.service.changeState(ServiceEvent.TUNNEL_DISCONNECTED);
    }
}
