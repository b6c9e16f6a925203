package com.velrino.CloudConnector;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

/**
 * Messages with what of 100 or more are unsolicited service messages; anything that reaches the
 * end of handleMessage is treated as the reply to the pending request.
 */
final class ReplyHandler extends Handler {

	private CloudConnector owner;
	/**
	 * Constructor
	 * @param owner - the CloudConnector that receives the replies
	 */
	ReplyHandler(CloudConnector owner) {
		this.owner = owner;
	}

	/** {@inheritDoc}
	 * Callback method for handling an incoming messages from the service.
	 * This class knows how to handle all the logger-independent types of messages. For the rest - it passes the message to the registered listener.
	 */
	@Override
	public final void handleMessage(Message msg) {
		// read error
		int error = msg.getData().getInt("error_code");
		// Snapshot taken before the update, so the listener is called only when the state actually
		// changes.
		ConnectionState previousStatus = owner.status;
		
		switch(msg.what)
		{
		
		case 101: // status update sent by the service
			// Once status is NO_SITE_DEFINED, status updates are ignored and the state stays
			// there.
			if (owner.status != ConnectionState.NO_SITE_DEFINED) {
				owner.status = CloudConnector.statusFromId(msg.arg1);
				CloudConnector.log("SyncController::handleMessage: got status update from service: "+ owner.status.toString());
				
				// verify and fix timeStamps
				if(owner.status == ConnectionState.CONNECTED) {
					final long newExpiration = msg.getData().getLong("expiration"),
							   newsessionStartTime = msg.getData().getLong("session_start");
					
					// If the new expiration time is within 2 seconds of the current expiration, assume it is the same session
					final boolean bLikelySameSession = (Math.abs(newExpiration-owner.expiration) < 2);
					if(!bLikelySameSession || owner.sessionStart == 0)
						owner.sessionStart = newsessionStartTime;
					long sessionStart = newsessionStartTime;
					// A missing start time falls back to the current time in seconds, unless the
					// same session already has a stored start.
					if(newExpiration != 0 && newsessionStartTime == 0) { // service send the wrong session start, override it
						sessionStart = System.currentTimeMillis()/1000; // fall back to the current time
						
						// heuristics: will assume that if we had a status update that was connected before, then the session start date should probably be the same...
						if(owner.sessionStart != 0 && bLikelySameSession)
							sessionStart = owner.sessionStart;
					}
					owner.expiration = newExpiration;
					owner.sessionStart = sessionStart;
				}
				
				if(previousStatus != owner.status)
					if(owner.statusListener != null)
						owner.statusListener.onStateUpdate(owner.status);
				
			}
			return;
			
		// This answer goes to the shared service messenger, not to replyTo. arg2 is 1 while a user
		// request is pending.
		case 102: // policy compliance query: reply whether a request is pending
			final Message reply = Message.obtain();
			reply.arg1 = 1;
			reply.arg2 = owner.pendingReply != null ? 1 : 0;
			reply.what = 102;
			try {
				CloudConnector.serviceMessenger.send(reply);
			} catch (RemoteException e) {
				CloudConnector.logError("service request", e);
			}
			return;
			
		case 100: // this message came from the service actively, and not as reply to a user request
			CloudConnector.log("SyncController::handleMessage: got os disconnect request from service");
			owner.onOsDisconnect();
			return;

		default:
			// Unknown types of 100 or more are only logged; they are no reply, so pendingReply stays.
			if(msg.what > 99) {
				Logger.warn("In SyncController: got an unknown message type =" + Integer.toString(msg.arg1));
				return;
			}
			break;
		}
		
		// This message came in response to a user request
		final ServiceResponseLogger listener = owner.pendingReply;
		// Cleared before dispatch, so the listener can start a new request from inside its
		// callback.
		owner.pendingReply = null;
		
		// messageTypeNames is indexed by what; larger values have no name.
		if(msg.what < MessageConstants.messageTypeNames.length)
			CloudConnector.log("SyncController::handleMessage: got msg from service: type = " + MessageConstants.messageTypeNames[msg.what]);
		else
			CloudConnector.log("SyncController::handleMessage: got msg from service: type = systematic (unknown?)");
		
		if(listener == null)
			Logger.info("SyncController::handleMessage: no listener registered to handle the reply");
		else {
			final boolean success = msg.arg2 == 1;
			final Bundle data = msg.getData();
			ServiceResponseLogger.logReply(msg.what, success, data);
			// A nonzero error_code routes to onError even when arg2 reports success.
			if(error != 0)
				listener.onError(data.getString("error_msg"), Integer.toString(data.getInt("error_code")));
			else
				listener.onReply(msg.what, success, data);
		}
	}
}
