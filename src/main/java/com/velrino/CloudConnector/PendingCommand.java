/*
 * Buffers one service reply between the connector and an activity that may be absent for a while.
 * A reply that arrives while a target is attached goes straight through. Otherwise it is saved in
 * the reply fields, and ReplyDeliveryTask replays it once attachTarget supplies a new target;
 * hasError selects which callback is replayed.
 */
package com.velrino.CloudConnector;

import android.os.Bundle;
import android.os.Handler;

final class PendingCommand implements ServiceResponseListener
{
    ServiceResponseListener target = null;
    
    int replyCode;
    int replyArg;
    boolean replyFlag;
    Bundle replyBundle;
    
    // errors
    String replyText;
    String replyDetail;
    
    /**
     * Set by either reply and never cleared, so attachTarget posts a replay whenever a non-null
     * target is attached after a reply.
     */
    private boolean delivered = false;
    
    boolean hasError = false;
    
    @Override
    public final void onResult(final int id, final int action, final boolean status, final Bundle data)
    {
        this.delivered = true;
        if (target != null)
        {
            // Deliver now
            target.onResult(id, action, status, data);
        }
        else
        {
            // Save for later
            this.replyCode = id;
            this.replyArg = action;
            this.replyFlag = status;
            this.replyBundle = data;
        }
    }
    
    @Override
    public final void onNotify(final int id, final String errorDescription, final String errorTypeMessage)
    {
        this.delivered = true;
        this.hasError = true;
        if (target != null)
        {
            // Deliver now
            target.onNotify(id, errorDescription, errorTypeMessage);
        }
        else
        {
            // Save for later
            this.replyCode = id;
            this.replyText = errorDescription;
            this.replyDetail = errorTypeMessage;
        }
    }
    
    public final void attachTarget(final ServiceResponseListener target)
    {
        this.target = target;
        if ((this.target != null) && (delivered))
        {
            // We have a new target and we need to deliver the reply
            Handler h = new Handler();
            // Posting defers the replay until the current looper runs it, so attaching during
            // onCreate does not deliver before onCreate returns.
            h.post(new ReplyDeliveryTask(this));
        }
    }
}
