/*
 * OK button handler that continues site creation through SiteCreateActivity.onServiceVerified,
 * whichever button fired.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class SiteCreateOkListener implements DialogInterface.OnClickListener {

    private SiteCreateActivity activity;

    SiteCreateOkListener(SiteCreateActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog,int id) {
        activity.onServiceVerified();
    }
}
