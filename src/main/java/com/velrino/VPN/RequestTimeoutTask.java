/*
 * Runs 10 seconds after a request 14 unless a request 21 removes it first; it logs, clears the
 * current request through clearRequest and then calls cccWrapper.cleanseAuth().
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;

/** Cancels current request on timeout. */
final class RequestTimeoutTask implements Runnable{

  private VpnServiceHandler handler;

  RequestTimeoutTask(VpnServiceHandler handler) {
    this.handler = handler;
  }

  public final void run() {
    Logger.info("In Service: request timeout occurred");
    handler.clearRequest();
    handler.service.cccWrapper.cleanseAuth();
  }
}
