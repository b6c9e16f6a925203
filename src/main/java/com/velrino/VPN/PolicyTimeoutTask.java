/*
 * Same as the user cancel but logged as a timeout; the handler removes this task when a policy
 * answer (19) arrives first. The waiter is woken before policyPending is cleared, and no answer is
 * stored.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;

/** Cancels the current interaction when timeout occurs. */
final class PolicyTimeoutTask implements Runnable {

  private VpnServiceHandler handler;

  PolicyTimeoutTask(VpnServiceHandler handler) {
    this.handler = handler;
  }

  public final void run() {
    synchronized (handler.service.syncName) {
      handler.service.syncName.notify();
    }
    handler.policyPending = false;
    Logger.info(new StringBuilder().append("In Service: canceled policy complicance interaction due to ").append("timeout").toString());
  }
}
