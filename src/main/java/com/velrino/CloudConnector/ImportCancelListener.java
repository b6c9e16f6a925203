/*
 * Cancel button of the import confirmation dialog: cancels it, then removes it from the activity,
 * so it is built again next time.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class ImportCancelListener implements DialogInterface.OnClickListener {

    private SiteListActivity activity;

    ImportCancelListener(SiteListActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.removeDialog(DialogId.CONFIRM_IMPORT.code);
    }
}
