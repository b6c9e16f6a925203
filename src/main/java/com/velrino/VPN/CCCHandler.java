/*
 * Runs on the thread that CCCWrapper creates and turns each incoming Message into a call on that
 * wrapper, chosen by msg.what. Most requests answer at once through Service.sendReply to
 * msg.replyTo. Requests that need a host (what 5 to 8) start a DNS resolve instead and leave the
 * reply to CCCWrapper.onResolved. Codes not listed get no reply.
 */
package com.velrino.VPN;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velrino.CloudConnector.Logger;

/**
 * 
 * A handler that processes the requests for the CCC library on its own thread
 */
final class CCCHandler extends Handler {
	
    private CCCWrapper wrapper;

	CCCHandler(CCCWrapper w, Looper looper) {
		super(looper);
		wrapper = w;
	}

    @Override
	public final void handleMessage(Message msg) 
    {
    	// A ret of 0 means success. code stays ERR_GENERAL unless a handler-level error should
    	// replace the native error text in the reply.
    	int ret = 0, id;
    	boolean processed = true;
    	Bundle reply = null;
    	ErrorCode code = ErrorCode.ERR_GENERAL;
		switch (msg.what)
		{
		case 4:
			// The request Bundle is also sent back as the reply payload.
			reply = msg.getData();
			ret = wrapper.setDebugLevel(reply.getInt("debug"));
			break;
		case 3:
			Bundle b = msg.getData();
			for (String key : b.keySet()) {
				// Once a set call fails, the remaining keys are skipped and the failing ret is
				// what gets replied.
				if (ret == 0) { 
					// Keys missing from bundleKeyList are ignored. Secret keys travel as char
					// arrays and are remembered for pushAuth, and other keys travel as strings.
					if (Service.bundleKeyList.contains(key)) {
						if (Service.secretKeyList.contains(key)) {
							char [] value = b.getCharArray(key);
							if (value != null) {
								ret = wrapper.set(key, value);
								wrapper.mAuthAttribute = key;
								wrapper.mAuthSecret = value;	
							} else {
								Logger.info("In CCCThread: unexpected value for key = "+key);
							}
						} else {
							String value = b.getString(key);
							if (value != null) {
								ret = wrapper.set(key, value);							
							} else {
								Object obj = b.get(key);
								Logger.info("In CCCThread: unexpected value for key = "+key+(obj != null ? " (value="+obj.toString()+")" : ""));
							}
						}
					}
				}
			}
			break;
		case 16:
			ret = wrapper.connect();
			break;
			
		case 5:
		case 6:
		case 7:
		case 8:
			b = msg.getData();
			reply = b;
			String hostRaw = b.getString("host");
			wrapper.mHost = hostRaw;
			// Setting processed to false defers the reply to onResolved. An id that is still
			// pending is overwritten after a warning.
			if (hostRaw != null) {
				processed = false;
				if (wrapper.mCurrentRequest != -1) {
					Logger.warn("In CCCWrapper: we have a resolve request (id="+Integer.toString(wrapper.mCurrentRequest)+"), id will be overwritten");
				}
				PendingRequest pd = new PendingRequest();
				pd.replyTo = msg.replyTo;
				pd.what = msg.what;
				wrapper.mCurrentRequest = wrapper.mResolver.resolve(hostRaw, wrapper, pd);
			} else {
				// With no host, the reply is sent at once and carries ERR_NO_HOST's message
				// instead of the native error.
				ret = -10;
				code = ErrorCode.ERR_NO_HOST;
			}
			break;
			
		case 9:
			reply = wrapper.getStatus();
			break;
			
		case 14:
			ret = wrapper.tunnel();
			break;
			
		case 10:
			wrapper.clearCertAndKey();
			ret = wrapper.disconnect();
			break;
			
		case 11:
			wrapper.clearCertAndKey();
			
			// A resolve still in flight is cancelled and its id cleared before the native cancel
			// runs.
			id = wrapper.mCurrentRequest;
			if (id != -1) {
				if (!wrapper.mResolver.cancel(id)) {
					Logger.warn("Failed to cancel resolve request with id= "+Integer.toString(id));
				}
				wrapper.mCurrentRequest = -1;
			}			
			ret = wrapper.cancel();
			break;
			
		case 15:
			wrapper.clearCertAndKey();
			ret = wrapper.reset();
			break;
			
		case 22:
			// Get the required options
			b = msg.getData();
			reply = b;
			ret = wrapper.updateConnect(b.getString("cn"), b.getString("fingerprint"));
			break;
			
		default:
			processed = false;
		}
		
		// For example, ret -10 with ERR_NO_HOST replies failure with "No host name has been set",
		// and ret 0 replies success with a null error.
		if (processed) {
			String error = null;
			if (code != ErrorCode.ERR_GENERAL) {
				error = code.message;
			} else if (ret != 0) {
				error = wrapper.getError();
			}

			Service.sendReply((ret == 0), ret, error, msg.what, 4, reply, msg.replyTo);
		}
	}
}
