/*
 * Handler that relays each message to the service's cccHandler as a copy from Message.obtain,
 * because Looper recycles the original once handleMessage returns.
 */
package com.velrino.VPN;

import android.os.Handler;
import android.os.Message;

final class ForwardingHandler extends Handler
{
    private Service service;
    
    ForwardingHandler(final Service service) {
        this.service = service;
    }
    
    @Override
    public final void handleMessage(final Message message) {
        this.service.cccHandler.sendMessage(Message.obtain(message));
    }
}
