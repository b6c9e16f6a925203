/*
 * Runnable that, once run, raises NO_INTERNET_TIMEOUT on the service through changeState.
 */
package com.velrino.VPN;

final class NoInternetTimeoutTask implements Runnable
{
    private Service service;
    
    NoInternetTimeoutTask(final Service service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        this.service.changeState(ServiceEvent.NO_INTERNET_TIMEOUT);
    }
}
