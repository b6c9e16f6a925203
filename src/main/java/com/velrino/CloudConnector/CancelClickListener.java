/*
 * Cancel handler for a dialog: dismisses it, then finishes the MainHandler activity with
 * RESULT_CANCELED so its caller sees a cancellation.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
  private MainHandler activity;

  CancelClickListener(MainHandler activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    activity.setResult(Activity.RESULT_CANCELED);
    activity.finish();
  }
}
