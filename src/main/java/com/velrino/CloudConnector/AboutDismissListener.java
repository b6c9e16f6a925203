/*
 * Dialog button handler that only dismisses the dialog; the activity passed to the constructor is
 * ignored.
 */
package com.velrino.CloudConnector;

import android.content.DialogInterface;

final class AboutDismissListener implements DialogInterface.OnClickListener {
	
	AboutDismissListener(AboutActivity activity)
	{}
	
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
