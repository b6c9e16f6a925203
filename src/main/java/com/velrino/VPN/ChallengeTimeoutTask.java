/*
 * Timeout counterpart of the user cancel: while a challenge is pending it wakes the waiter on
 * service.syncName with a null response, drops a current request of state 5, resets the session,
 * sends 15 to the CCC thread and clears challengePending.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;
import com.velrino.CloudConnector.MessageConstants;

final class ChallengeTimeoutTask implements Runnable {

  private VpnServiceHandler handler;

  ChallengeTimeoutTask(VpnServiceHandler handler) {
    this.handler = handler;
  }

  public final void run() {
    // handleServiceReply removes this task when a response arrives; the flag check makes any later
    // run do nothing.
    if (handler.challengePending) {
      handler.challengeResponse = null;
      synchronized (handler.service.syncName) {
        handler.service.syncName.notify();
      }
      ClientRecord droppedRequest = null;
      if (handler.service.currentRequest != null && handler.service.currentRequest.state == 5) {
        Logger.info(new StringBuilder().append("In Service Main: finished handling ").append(MessageConstants.messageTypeNames[handler.service.currentRequest.state]).append(" due to ").append("timeout").toString());
        droppedRequest = handler.service.currentRequest;
        handler.service.currentRequest = null;
      }
      handler.service.resetSession(true);
      handler.service.sendToCccThread(15, null);
      handler.challengePending = false;
    }
  }
}
