package com.velrino.CloudConnector;

import android.os.Bundle;

/**
 * One-shot: replies go to whatever syncCallback is stored when they arrive, tagged with the
 * requestId given at send time.
 */
final class SyncReplyHandler extends ServiceResponseLogger {

	private CloudConnector owner;
	private int requestId;
	
	/**
	 * Constructor
	 * @param owner - the CloudConnector that sent the request
	 * @param requestId - the ID of the request that the corresponding user is expecting to have a reply for.
	 */
	SyncReplyHandler(CloudConnector owner, int requestId) {
		super(owner);
		this.owner = owner;
		this.requestId = requestId;
	}

	@Override
	final void onReply(int type, boolean success, Bundle data) {
		super.onReply(type, success, data);
		if(owner.syncCallback != null) {
				owner.syncCallback.onResult(requestId, type, success, data);
				owner.syncCallback = null;
		}
	}

	@Override
	final void onError(String error, String description) {
		super.onError(error, description);
		if(owner.syncCallback != null) {
			// A null error is replaced with the internal_error text, so onNotify never receives a
			// null error.
			if (error == null) error = owner.context.getString(R.string.internal_error);
			owner.syncCallback.onNotify(requestId, error, description);
			owner.syncCallback = null;
		}
	}
}
