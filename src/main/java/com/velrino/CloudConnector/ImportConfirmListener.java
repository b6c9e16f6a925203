package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class ImportConfirmListener implements DialogInterface.OnClickListener {

    private SiteListActivity activity;

    ImportConfirmListener(SiteListActivity activity) {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog, final int id) {
        // The imported site's index is selected and read back. A pending cloud URI then
        // continues with addSite; otherwise the activity finishes with a result.
        activity.appManager.setSelectedSite(activity.importedSiteIndex);
        int newSelected = activity.appManager.getSelectedSite();
        activity.appManager.setSelectedSite(newSelected);
        activity.adapter.notifyDataSetChanged();

        if (!CloudActivity.isEmpty(activity.pendingCloudUri))
            activity.addSite();
        else {
            activity.finishWithResult();
        }

        activity.removeDialog(DialogId.CONFIRM_IMPORT.code);
    }
}
