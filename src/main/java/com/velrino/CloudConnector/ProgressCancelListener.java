/*
 * Forwards a click on the custom progress dialog's Cancel button to the activity's
 * onProgressCancel, passing the dialog and the commandOpaque current at click time.
 */
package com.velrino.CloudConnector;

import android.app.Dialog;
import android.view.View;

final class ProgressCancelListener implements View.OnClickListener
{	
	private Dialog dialog;
    private CloudActivity cloudActivity;

    ProgressCancelListener(final CloudActivity cloudActivity, final Dialog dialog)
    {
    	this.cloudActivity = cloudActivity;
        this.dialog = dialog;        
    }
    
    @Override
    public final void onClick(View view)
    {
		cloudActivity.onProgressCancel(this.dialog, view, cloudActivity.commandOpaque);
    }
}
