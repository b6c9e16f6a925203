/*
 * Runnable that, once run, hands the DISCONNECT event to the service's changeState.
 */
package com.velrino.VPN;

final class DisconnectTask implements Runnable
{
    private Service service;
    
    DisconnectTask(final Service service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        this.service.changeState(ServiceEvent.DISCONNECT);
    }
}
