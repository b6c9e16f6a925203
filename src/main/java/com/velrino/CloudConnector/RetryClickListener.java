package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener
{
  private ConnectingTaskActivity activity;

  RetryClickListener(ConnectingTaskActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // finalMessage is passed to Utils.wipe before the final message is shown again with showFinal.
    Utils.wipe(activity.finalMessage);
    activity.showFinalMessage(activity.showFinal);
  }
}
