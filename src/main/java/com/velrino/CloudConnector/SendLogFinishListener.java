/*
 * Dialog button handler that closes SendLogActivity, whichever button was pressed.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class SendLogFinishListener implements DialogInterface.OnClickListener {

    private SendLogActivity activity;

    SendLogFinishListener(SendLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
