/*
 * Runs on a DnsResolver executor thread. It looks up the host and removes its request from the
 * resolver's pending queue. The listener is called on that thread only if the request was still
 * queued and not cancelled. A failed lookup still notifies the listener, with a null address.
 */
package com.velrino.CloudConnector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

final class ResolveTask implements Callable {

    private DnsResolver resolver;
    private String host;
    private ResolveRequest request;
    private OnResolvedListener listener;
    private Object token;

    ResolveTask(DnsResolver resolver, String host, ResolveRequest request, OnResolvedListener listener, Object token) {
        this.resolver = resolver;
        this.host = host;
        this.request = request;
        this.listener = listener;
        this.token = token;
    }

    private InetAddress resolveHost() {

        InetAddress address = null;
        try {
            address = InetAddress.getByName(host);
        }
        catch (UnknownHostException e) {
            Logger.warn("Couldn't resolve " + host, e);
        }

        // Removing before the callback means cancel, which scans pending, can no longer find this
        // request; if it is already gone, an error is logged and no callback is made.
        if (resolver.pending.remove(request)) {
            if (!request.cancelled)
                listener.onResolved(address, token); //call the provided callback
        }
        else {
            Logger.error("In Resolver.resolve(): request not found on queue, id=" + Integer.toString(request.id) + ", host='" + host + "'");
        }

        return address;
    }

    @Override
    public Object call() { //WORKER THREAD returns address
        return resolveHost();
    }
}
