/*
 * Runnable that logs a session expiration and feeds AUTH_TIMEOUT into the service's changeState
 * each time it runs.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;

final class SessionTimeoutTask implements Runnable {
    
	private Service service;

	SessionTimeoutTask(Service svc) {
        service = svc;
    }

    @Override
	public final void run() 
    {
    	Logger.info("In service: session expiration timeout occurred");
    	service.changeState(ServiceEvent.AUTH_TIMEOUT);
    }
}
