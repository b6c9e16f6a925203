/*
 * Cancel button of the delete-site dialog: cancels it, then removes it from the activity, so the
 * next showing builds it again.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class DeleteCancelListener implements DialogInterface.OnClickListener {

    private SiteListActivity activity;

    DeleteCancelListener(SiteListActivity activity) {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
        activity.removeDialog(DialogId.DELETE_SITE.code);
    }
}
