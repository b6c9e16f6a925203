package com.velrino.CloudConnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Shows the application name and version in a dialog. OK closes the dialog and the activity.
 */
public class AboutActivity extends Activity
{
    private static final int ABOUT_DIALOG = 0;

    void onAboutDialogClosed()
    {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showDialog(ABOUT_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        if (id != ABOUT_DIALOG)
        {
            return super.onCreateDialog(id);
        }
        // Not cancelable, so only OK closes it and the activity goes with it.
        return new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(getString(R.string.app_name) + " " + SendLogActivity.getAppVersion(this))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new AboutOkListener(this)).create();
    }
}
