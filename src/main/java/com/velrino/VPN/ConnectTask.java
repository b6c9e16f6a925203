/*
 * Runnable that feeds CONNECT into changeState, then resets, refreshes and zeroes the retry count
 * of service.app when it is set.
 */
package com.velrino.VPN;

final class ConnectTask implements Runnable {
	private Service service;

	ConnectTask(Service svc) {
		service = svc;
	}

	@Override
	public final void run() {
			service.changeState(ServiceEvent.CONNECT);
			if (service.app != null) {
				service.app.reset();
				service.app.refresh();
				service.app.setRetryCount(0);
			}
	}
}
