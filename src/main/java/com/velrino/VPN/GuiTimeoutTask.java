/*
 * Ends a GUI check on timeout: clears guiPending, logs, and wakes the thread waiting on
 * service.syncName without storing any answer.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;

final class GuiTimeoutTask implements Runnable {

  private VpnServiceHandler handler;

  GuiTimeoutTask(VpnServiceHandler handler) {
    this.handler = handler;
  }

  public final void run() {
    handler.guiPending = false;
    Logger.info("In Service: canceled check GUI interaction due to timeout");
    synchronized (handler.service.syncName) {
      handler.service.syncName.notify();
    }
  }
}
