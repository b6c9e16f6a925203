/*
 * Confirm button of the delete-site dialog: deletes the site held in activity.siteToDelete, which
 * must be set before the dialog appears, then discards the dialog.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private SiteListActivity activity;

    DeleteConfirmListener(SiteListActivity activity) {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog,final int id) {
        activity.deleteSite(activity.siteToDelete);
        activity.removeDialog(DialogId.DELETE_SITE.code);
    }
}
