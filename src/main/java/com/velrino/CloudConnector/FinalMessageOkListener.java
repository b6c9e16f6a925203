package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class FinalMessageOkListener implements DialogInterface.OnClickListener
{
  private ConnectingTaskActivity activity;

  FinalMessageOkListener(ConnectingTaskActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // finalMessage is passed to Utils.wipe before the result is returned with showFinalMessage.
    Utils.wipe(activity.finalMessage);
    activity.finishWithResult(activity.showFinalMessage, null, false);
  }
}
