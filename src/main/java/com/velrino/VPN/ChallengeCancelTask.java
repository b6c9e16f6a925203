/*
 * Ends a pending challenge, logged as due to user request. It nulls the stored response, wakes the
 * thread waiting on service.syncName, drops a current request of state 5, resets the session,
 * sends 15 to the CCC thread and then clears challengePending.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;
import com.velrino.CloudConnector.MessageConstants;

final class ChallengeCancelTask implements Runnable {

  private VpnServiceHandler handler;

  ChallengeCancelTask(VpnServiceHandler handler) {
    this.handler = handler;
  }

  public final void run() {
    // Does nothing unless a challenge is pending, so a run after the challenge was answered or
    // ended has no effect.
    if (handler.challengePending) {
      handler.challengeResponse = null;
      synchronized (handler.service.syncName) {
        handler.service.syncName.notify();
      }
      ClientRecord	droppedRequest = null;
      if (handler.service.currentRequest != null && handler.service.currentRequest.state == 5) {
        Logger.info(new StringBuilder().append("In Service Main: finished handling ").append(MessageConstants.messageTypeNames[handler.service.currentRequest.state]).append(" due to ").append("user request").toString());
        droppedRequest = handler.service.currentRequest;
        handler.service.currentRequest = null;
      }
      handler.service.resetSession(true);
      handler.service.sendToCccThread(15, null);
      handler.challengePending = false;
    }
  }
}
