/*
 * Click listener that starts the cloud suspend activity from the block activity's application
 * context, in a new task.
 */
package com.velrino.CloudConnector;

import android.content.Intent;
import android.view.View;

/**
 * Opens the cloud suspend screen.
 */

final class OpenSuspendScreenListener implements View.OnClickListener {
   private BlockActivity activity;

   OpenSuspendScreenListener(final BlockActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(final android.view.View v) {
      final Intent intent = new Intent(activity.getApplicationContext(),
            CloudSuspendActivity.class);
      // CLEAR_TASK only takes effect together with NEW_TASK, so the pair clears the target task
      // and makes the suspend screen its root, and EXCLUDE_FROM_RECENTS keeps it out of recents.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                      | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      activity.startActivity(intent);
   }
}
