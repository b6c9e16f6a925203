/*
 * Replays a reply saved in a PendingCommand to its current target on the looper it was posted to.
 * hasError selects onNotify with the saved texts; otherwise onResult receives the saved code,
 * argument, flag and bundle.
 */
package com.velrino.CloudConnector;

final class ReplyDeliveryTask implements Runnable
{
    private PendingCommand command;

    ReplyDeliveryTask(final PendingCommand command)
    {
        this.command = command;
    }
    
    @Override
    public final void run()
    {
        Logger.debug("Activity " + this.getClass().toString() + " run CCC reply");
        
        if (command.hasError)
        {
            this.command.target.onNotify(this.command.replyCode, this.command.replyText,
                    this.command.replyDetail);
        }
        else
        {
            this.command.target.onResult(this.command.replyCode, this.command.replyArg,
                    this.command.replyFlag, this.command.replyBundle);
        }
    }
}
