/*
 * Passes one session status reply to the owner's session listener and then clears it, so each
 * listener gets at most one callback.
 */
package com.velrino.CloudConnector;

import android.os.Bundle;

/**
 * Receives user session replies from the remote service.
 *
 */
final class SessionReplyHandler extends ServiceResponseLogger {

	private CloudConnector owner;
		
	/**
	 * Constructor
	 * @param owner - the CloudConnector that sent the request
	 */
	SessionReplyHandler(CloudConnector owner) {
		super(owner);
		this.owner = owner;
		
	}

	@Override
	final void onReply(int type, boolean success, Bundle data) {
		super.onReply(type, success, data);
		if(owner.sessionListener != null) {
			// A missing status becomes -1, which statusFromId maps to DISCONNECTED.
			final ConnectionState state = CloudConnector.statusFromId(data.getInt("status",-1));
			owner.sessionListener.onStateChanged(state, data);
			owner.sessionListener = null;
	}
	}
	@Override
	final void onError(String error, String description) {
		super.onError(error, description);
		if(owner.sessionListener != null) {
			// On error the listener gets a null state and null data, so listeners must handle
			// nulls.
			owner.sessionListener.onStateChanged(null, null);
			owner.sessionListener = null;
		}
	}
}
