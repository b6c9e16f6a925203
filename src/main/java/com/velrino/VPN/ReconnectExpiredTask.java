/*
 * Runnable that, in any service state but DISCONNECTED, clears a pending request if one exists,
 * stops the VPN and resets the session with false. It acts on the service directly and does not
 * pass an event to changeState.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.ServiceStateId;
import com.velrino.CloudConnector.Logger;

final class ReconnectExpiredTask implements Runnable
{
    private Service service;
    
    ReconnectExpiredTask(final Service service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        Logger.debug("Service::reconnect_expired_cb: reconnect expiration reached. posting DISCONNECT event");
        if (this.service.currentState != ServiceStateId.DISCONNECTED) {
            if (this.service.currentRequest != null) {
                this.service.cccHandler.clearRequest();
            }
            this.service.stopVpn();
            this.service.resetSession(false);
        }
    }
}
