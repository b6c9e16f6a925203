/*
 * Closes the about dialog on a button press, then tells the owning AboutActivity through
 * onAboutDialogClosed, in that order.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class AboutOkListener implements DialogInterface.OnClickListener {

    private AboutActivity activity;
    
    AboutOkListener(final AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        
        dialog.dismiss();
        activity.onAboutDialogClosed();
    }

}
