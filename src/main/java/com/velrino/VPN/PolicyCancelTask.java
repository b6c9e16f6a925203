/*
 * Ends a policy compliance interaction for the user: wakes the thread waiting on service.syncName,
 * then clears policyPending and logs. policyContinue is left unchanged, so takePolicyContinue
 * returns whatever was last stored.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;

/** Cancels the current interaction when user cancellation occurs. */
final class PolicyCancelTask implements Runnable {

  private VpnServiceHandler handler;

  PolicyCancelTask(VpnServiceHandler handler) {
    this.handler = handler;
  }

  public final void run() {
    synchronized (handler.service.syncName) {
      handler.service.syncName.notify();
    }
    handler.policyPending = false;
    Logger.info(new StringBuilder().append("In Service: canceled policy complicance interaction due to ").append("user").toString());
  }
}
