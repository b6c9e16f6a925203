package com.velrino.VPN;

/** Wakes the thread waiting on the service lock. */
final class NotifyWaiterTask implements Runnable {

    private VpnServiceHandler handler;

    NotifyWaiterTask(VpnServiceHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        // notify wakes only one thread waiting on service.syncName; any others keep waiting.
        synchronized (handler.service.syncName) {
            handler.service.syncName.notify();
        }
    }
}
