package com.velrino.CloudConnector;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs blocking host lookups on a cached thread pool and tracks outstanding requests so they can
 * be cancelled by id.
 */
public final class DnsResolver {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Requests stay here until their task finishes, and ResolveTask removes its own entry. It is
     * shared between threads, hence the concurrent queue.
     */
    final ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue();
    private AtomicInteger idCounter = new AtomicInteger();

    /**
     * Queue a new host name for resolving.
     * This method returns immediately, and the provided callback will be triggered once the host has
     * been resolved.
     * Request can be cancelled, by passing the identifier obtained here - see {@link #cancel cancel}.
     *
     * @param host    the host name to resolve
     * @param receiver  object to notify on completion
     * @param token  object to pass to callback - usually, some identifier
     *
     * @return an identifier for this request, or -1 if the resolver has been shut down
     */
    public final int resolve(String host, OnResolvedListener receiver, Object token) {

        int result = -1;
        if (!executor.isShutdown()) {
            ResolveRequest request = new ResolveRequest();
            // Ids start at 1 and rise with each call, so -1 never clashes with a real id.
            request.id = idCounter.incrementAndGet();
            // Queued before submit so the worker always finds its request here when it completes.
            pending.add(request);
            try {
                request.future = executor.submit(new ResolveTask(this, host, request, receiver, token)); //wraps Callable in Future task
            }
            catch (Throwable t) {
                Logger.error("In Resolver.resolve(): uncaught exception on submit", t);
            }
            result = request.id;
        } else
            Logger.error("Resolver has been shutdown!");

        return result;
    }

    /**
     * Cancel a request previously queued with {@link #resolve resolve}.
     *
     * @param requestId  the unique identifier of the request
     *
     * @return true if the resolution has been cancelled.
     */
    public final boolean cancel(int requestId) {
        if (executor.isShutdown()) {
            Logger.error("Resolver has been shutdown!");
            return false;
        }

        boolean result = false;

        Iterator iter = pending.iterator();
        ResolveRequest r;
        while (iter.hasNext()) {
            r = (ResolveRequest) iter.next();
            // Marked cancelled before the interrupt, so a task that finishes its lookup anyway
            // skips the callback. Returns false for an unknown, finished or already cancelled id.
            if ((r.id == requestId) && !r.cancelled) {
                r.cancelled = true;
                result = r.future.cancel(true);
                break;
            }
        }
        return result;
    }
}
