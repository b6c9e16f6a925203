/*
 * When the dialog is cancelled, stops the zip task first, then closes SendLogActivity.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class SendLogCancelListener implements DialogInterface.OnCancelListener {

    private SendLogActivity activity;

    SendLogCancelListener(final SendLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.cancelZipTask();
        activity.finish();
    }
}
