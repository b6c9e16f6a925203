/*
 * Per-request state shared by DnsResolver and ResolveTask; cancelled suppresses the callback.
 */
package com.velrino.CloudConnector;

import java.util.concurrent.Future;

final class ResolveRequest {

    Future future;
    int id;
    boolean cancelled;
}
