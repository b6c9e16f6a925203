package com.velrino.CloudConnector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * This class is used to facilitate the communication between a user application (e.g. an Activity) and the remote service.
 * Leveraging this class, the user application is able to set callback listeners to get asynchronous updates about the state of the connection.
 * The user application is also able to fetch the connection status directly.
 * 
 *
 */
public final class CloudConnector implements android.content.ServiceConnection, MessageConstants {

    /**************************************/
    /** Data Members                      */
    /**************************************/

	Context context = null;
	/**
	 * Wraps a ReplyHandler and goes out as replyTo on every request, so the service's answers
	 * reach ReplyHandler on the thread that built this connector.
	 */
	private Messenger replyMessenger;
	ServiceResponseListener syncCallback;
	private CompletionCallback osDisconnectListener;
	StateUpdateListener statusListener;
	ConnectionStateListener sessionListener;
	/**
	 * The single outstanding request. While non-null, sendRequest refuses new requests;
	 * ReplyHandler clears it when a reply arrives.
	 */
	ServiceResponseLogger pendingReply;
	/**
	 * Stays STARTING_UP until the service binds. onServiceConnected sets DISCONNECTED, and status
	 * updates from the service refine it from there.
	 */
	ConnectionState status = ConnectionState.STARTING_UP;
	/**
	 * Copied from CONNECTED status updates. Both stay 0 until the first one arrives.
	 */
	long expiration = 0, sessionStart = 0;

	/**
	 * Static, so every CloudConnector instance shares it. Null means no service is bound, which is
	 * exactly what isServiceBound tests.
	 */
	static Messenger serviceMessenger = null;
  
	
    /**************************************/
    /** Helper methods                    */
    /**************************************/
	/**
	 * Translates a {@link ServiceStateId} to a {@link ConnectionState} object.
	 * @param id - the {@link ServiceStateId} representing the current connection state of the remote service
	 * @return - the {@link ConnectionState} object representing the current connection state
	 */
	protected static ConnectionState statusFromId(int id) {

		final ServiceStateId[] ids = ServiceStateId.values();
		ConnectionState val;

		// Out-of-range ids map to DISCONNECTED instead of throwing on the array index. With six
		// states, both -1 and 6 give DISCONNECTED.
		if(id < 0 || id >= ids.length) {
			log("unknown state id "+ id);
			return ConnectionState.DISCONNECTED;
		}

		// The id is read as a ServiceStateId ordinal, so reordering that enum changes how service
		// ids are interpreted. RECONNECTING and RECONNECT_WAIT both map to RECONNECTING.
		switch(ids[id]) {
			case CONNECTED: val = ConnectionState.CONNECTED; break;
			case CONNECTING: val = ConnectionState.CONNECTING; break;
			case RECONNECTING:
			case RECONNECT_WAIT: val = ConnectionState.RECONNECTING; break;
			case NO_INTERNET: val = ConnectionState.NO_INTERNET; break;
			default:
				val = ConnectionState.DISCONNECTED;
			break;
		}

		return val;
	}
	
	

	
	/**
	 * Thin wrapper method for printing a log message.
	 * This method should be used when the user would like the message to be displayed on the console, without reference to the {@link Exception} that caused it.
	 * @param message - the log message
	 */
	protected static void log(String message) {
		Logger.info(message);
	}

	/**
	 * Thin wrapper method for printing a log message (representing an {@link Exception}).
	 * This method should be used when the user would like the message to be displayed on the console, while maintaining the reference to the {@link Exception} value.
	 * @param message - the log message
	 * @param e - the exception object
	 */
	protected static void logError(String message, Throwable e) {
		Logger.error(message, e);
	}


	
	/**
	 * The Constructor.
	 * @param context - the current Global Application context
	 */
	public CloudConnector(Context context) {
		log("Ctor - " + this.getClass());
		
		expiration = sessionStart = 0;
		
		this.context = context;
		
		// make sure that the service is started
	
		context.startService(new Intent(context,Service.class));
		
		// messenger through which the service replies
		replyMessenger = new Messenger(new ReplyHandler(this));
		
		// Binding is asynchronous: serviceMessenger stays null, and requests fail with
		// sync_app_disconnected, until onServiceConnected runs.
		context.bindService(new Intent(context,Service.class), this, Context.BIND_AUTO_CREATE);
		
		//check if application is authorized to use Android VPN API
		if (Service.prepare(context) != null) {
		}
	}	
	

    /**
     * Sends an asynchronous request to the remote service.
     * Any concrete CCC request method should use this method to send the request to the remote service end.
     * The method will first check if an async request isn't already pending from the same method.
     * If there is a pending request, the listener will immediately receive an error and the method will exit with a ''false'' return value.
     * If not pending - the request will be sent to the service, and will hopefully be received in {@link ReplyHandler#handleMessage(Message)}.
     *
     * In order to identify which request the reply is from, each request type has its own unique identifier, so that the {@link ReplyHandler} knows that this reply is intended for the {@link ServiceResponseLogger}.
     *
     * @param replyMessenger - the messenger the service replies to
     * @param reply - the {@link ServiceResponseLogger} that will handle the reply
     * @param message - the message id from the concrete implementation
     * @param sync - indicates whether this is a synchronous or asynchronous request
     * @param vars - Bundle wrapper initialized with request parameters
     * @return - does the request get successfully sent to the service
     */
	private boolean sendRequest(Messenger replyMessenger, ServiceResponseLogger reply, int message, boolean sync, Bundle vars) {
		
		// A non-null errorText at the end means failure; the text is handed to reply through
		// PostResultRunnable.
		String errorText = null;
	
		// Only one request may be in flight. A second request fails with sync_started instead of
		// replacing the pending reply.
		if (pendingReply != null) {
			errorText = context.getString(R.string.sync_started);
		} else if (serviceMessenger == null) {
			errorText = context.getString(R.string.sync_app_disconnected);
		} else {
			// Set before sending so that an immediate reply finds its handler. It is cleared again
			// if the send throws.
			pendingReply = reply;
	
			final Message msg = Message.obtain();
			// arg2 carries the sync flag as 1 or 0, what carries the request type, and replyTo
			// carries where the answer should go.
			msg.arg1 = 1;
			msg.setData(vars);
			msg.arg2 = sync ? 1 : 0;
			msg.what = message;
			msg.replyTo = replyMessenger;
			
			boolean bOK;
			try {
				serviceMessenger.send(msg);
				bOK = true;
			} catch (RemoteException e) {
				logError("service request", e);
				pendingReply = null;
				bOK = false;

				errorText = context.getString(R.string.ipc_failure);
			}
			
			// On RemoteException this falls through, so IPC failures are reported the same way as
			// the pending and unbound cases.
			if(bOK)	return true;
		}

		// report the failure to the reply handler asynchronously
		new Handler().post(new PostResultRunnable(this, reply, errorText));
		
		return false;
	}
	
	/**
	 * Overwrites syncCallback with the given callback, which may be null. SyncReplyHandler
	 * delivers to whatever callback is stored when the reply arrives.
	 */
	private boolean sendSyncRequest(ServiceResponseListener callback, int id, int message, boolean sync, Bundle vars) {

		this.syncCallback = callback;
		final ServiceResponseLogger reply = new SyncReplyHandler(this, id);
		return sendRequest(replyMessenger, reply, message, sync, vars);
	}

	/**
	 * Checks whether we are currently connected to the service.
	 *  
	 * @return - whether we are connected to the service
	 */
    protected static boolean isServiceBound() {
    	return serviceMessenger != null;
    }
    
    
    /**************************************/
    /** Overriding ServiceConnection interface */
    /**************************************/

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		log("Service connected");
		// Rebuilds the shared static messenger from the new binder, so every instance uses it from
		// now on.
		serviceMessenger = new Messenger(service);
		status = ConnectionState.DISCONNECTED;

		final Message msg = Message.obtain();
		msg.arg1 = 1;
		// Status notifications then arrive as what 101 and are handled in ReplyHandler without any
		// pending request.
		msg.what = 17; // REGISTER_STATUS_NOTIFICATIONS
		msg.replyTo = replyMessenger;
		// A failed registration is only logged; the debug-level request below is still attempted.
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			logError("service request", e);
		}
		
		
        // send the application's debug level to the service
        final ServiceResponseLogger reply = new ServiceResponseCallback(this);
		final Bundle vars = new Bundle();
        // context must be the ApplicationManager application; any other Context throws
        // ClassCastException here.
        vars.putInt("debug", ((ApplicationManager)context).getDebugLevel());
        // This request occupies pendingReply until its reply arrives. Until then, other requests
        // through sendRequest fail with sync_started.
        sendRequest(replyMessenger, reply, 13, false, vars); // SET_DEBUG_STATUS
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		log("Service disonnected");
		// Clearing the shared messenger makes isServiceBound false for every instance.
		serviceMessenger = null;
		// A request sent to the lost service gets no reply: its caller is told, as sendRequest
		// tells one that can't be sent, and pendingReply is free for the next request.
		if (pendingReply != null) {
			new Handler().post(new PostResultRunnable(this, pendingReply, context.getString(R.string.sync_app_disconnected)));
			pendingReply = null;
		}
		status = ConnectionState.STARTING_UP;
		if(statusListener != null) statusListener.onStateUpdate(status);
	}

	
    /**************************************/
    /** Public library methods            */
    /**************************************/
    /**
     * Ends the synchronous request handled by the given callback and asks the service to cancel it.
     *
     * @param callback - the callback that handled the request
     * @param clearCallback - whether the callback should be released
     */
	public final void onSyncFinished(ServiceResponseListener callback, boolean clearCallback) {
		 // Only the callback that owns the current request can finish it; calls from any other
		 // callback are ignored. With clearCallback false, the callback stays registered and still
		 // receives later replies.
		 if(syncCallback == callback) {
        	 if(clearCallback) syncCallback = null;
        	 if(isServiceBound()) {
		 		final Message msg = Message.obtain();

				msg.arg1 = 1;
				// CANCEL is sent directly rather than through sendRequest, so it goes out even
				// while a request is pending, and pendingReply is left untouched.
				msg.what = 11; // CANCEL
				msg.replyTo = replyMessenger;
				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					logError("service request", e);
				}	
        	 }
         }
	}

    /**
     * Sets an {@link CompletionCallback} user listener to future receive asynchronous updates about disconnection requests.
     *
     * @param listener - the {@link CompletionCallback} listener
     */
	public final void setOsDisconnectListener(CompletionCallback listener) {
		try { 
			osDisconnectListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement OnOSDisconnectListener");
        }        	
	}
	
	/**
	 * Sets an {@link StateUpdateListener} user listener to future receive asynchronous updates about the current connection state of the service.
	 *
	 * @param listener - the {@link StateUpdateListener} listener
	 */
	public final void setStatusChangeListener(StateUpdateListener listener) {
		try { 
			statusListener = listener;
		} catch (ClassCastException e) {
			throw new ClassCastException(listener.toString() + " must implement OnStatusChangeListener");
		}
	}
	
	/**
	 * Checks whether a {@link CompletionCallback} listener is set to receive asynchronous updates about future disconnection requests.
	 * @return - whether a {@link CompletionCallback} listener is set to receive asynchronous updates about future disconnections.
	 */
	public final boolean hasOsDisconnectListener() {
		return osDisconnectListener != null;		
	}
	
	/**
	 * Sends an asynchronous request to the remote service.
	 * Any concrete CCC request method should use this method to send the request to the remote service end.
	 * The method will first check if an async request isn't already pending from the same method.
	 * If there is a pending request, the listener will immediately receive an error and the method will exit with a ''false'' return value.
	 * If not pending - the request will be sent to the service, and will hopefully be received in {@link ReplyHandler#handleMessage(Message)}.
	 *
	 * In order to identify which request the reply is from, each request type has its own unique identifier, so that the {@link ReplyHandler} knows that this reply is intended for the {@link ServiceResponseLogger}.
	 *
	 * @param callback - the {@link ServiceResponseListener} that will handle the reply
	 * @param id - the request id passed back to the callback
	 * @param message - the message type
	 * @param sync - indicates whether this is a synchronous or asynchronous request
	 * @param vars - Bundle wrapper initialized with request parameters
	 * @return - does the request get successfully sent to the service
	 */
	public final boolean requestSync(ServiceResponseListener callback, int id, int message, boolean sync, Bundle vars) {
        // Returns false without notifying the callback when unbound or when another callback is
        // active. Only failures inside sendRequest reach the callback.
        if(isServiceBound()) {
        	if(syncCallback == null) {
        		return sendSyncRequest(callback, id, message, sync, vars);
        	} else {
        		Logger.info("the SyncController is handling another CCC request ("+syncCallback.getClass().toString()+")");
        	}
        }

        return false;
	}	

	
	protected final boolean requestSession(ConnectionStateListener callback) {
		// Replaces any earlier session listener. SessionReplyHandler notifies it once and then
		// clears it.
		sessionListener = callback;
		ServiceResponseLogger reply = new SessionReplyHandler(this);

		return sendRequest(replyMessenger, reply, 9, false, null); // STATUS
	}
	
	protected final void clearSession(ConnectionStateListener callback) {
		// Clears only when it is the same listener, so an older caller cannot remove a newer one.
		if(sessionListener == callback)
			sessionListener = null;
	}

	/**
	 * Removes a {@link CompletionCallback} user listener from the list of future receivers of asynchronous updates about disconnection requests.
	 * @param listener - the {@link CompletionCallback} listener
	 */
	public final void removeOsDisconnectListener(CompletionCallback listener) {
		if(osDisconnectListener == listener) osDisconnectListener = null;
	}
	
	/**
	 * Removes a {@link StateUpdateListener} user listener from the list of future receivers of asynchronous updates about connection state changes to the service.
	 * @param listener - the {@link StateUpdateListener} listener
	 */
	public final void removeStatusChangeListener(StateUpdateListener listener) {
		if(statusListener == listener) statusListener = null;
	}

	/**
	 * Checks whether a {@link StateUpdateListener} listener is set to receive asynchronous updates about future connection changes to the service.
	 * @return - whether a {@link StateUpdateListener} listener is set to receive asynchronous updates about future connection changes to the service.
	 */
	public final boolean hasStatusChangeListener() {
		return statusListener != null;		
	}
    public final boolean setDebugLevel(int level) {
    	boolean result = false;
    	
        if(isServiceBound()) {
            final Bundle vars = new Bundle();
            vars.putInt("debug", level);
            // The result of requestSync is ignored, so true only means a send was attempted
            // while bound. It sends nothing while another callback is stored.
            requestSync(null, 0, 4, false, vars); // SET_DEBUG
            result = true;
        }

        return result;
    }    
    public final void sendDebugLevelFromApp() {
        if(isServiceBound()) {
	        final Bundle vars = new Bundle();
	        // As in onServiceConnected, context must be the ApplicationManager application.
	        vars.putInt("debug", ((ApplicationManager)context).getDebugLevel());
	        requestSync(null, 0, 4, false, vars); // SET_DEBUG
        }
    }
	/**
	 * Handles a hard disconnection request.
	 * Part of this method's logic is setting the new connection state to be {@linkplain ConnectionState#DISCONNECTED}.
	 */
	protected final void onOsDisconnect() {
		// The listener runs before status changes, so getStatus called inside onComplete still
		// returns the previous state.
		if(osDisconnectListener != null)
			osDisconnectListener.onComplete();

        status = ConnectionState.DISCONNECTED;
	}
	
	 /**
     * Gets the current connection state of the service.
     *
     * @return - the {@link ConnectionState} representing the state
     */
    public final ConnectionState getStatus() {
    	return status;
    }
    
    /**
     * Cleans up any remaining resources before destroying the service proxy.
     * @throws Throwable - probably shouldn't be thrown
     */
	@Override
	protected final void finalize() throws Throwable {
		log("********** finalize: " + this.getClass().toString() + " **********");

		// Clearing the static messenger also makes isServiceBound false for every other instance.
		if (serviceMessenger != null) {
			serviceMessenger = null;
			context.unbindService(this);
		}
		
		super.finalize();
    }
    
    /**
     * Until the first CONNECTED update this is 0. The local fallback in ReplyHandler stores
     * seconds since the epoch.
     */
    public final long getSessionStart() {
    	return sessionStart;
    }
    public final long getExpiration() {
    	return expiration;
    }
}
