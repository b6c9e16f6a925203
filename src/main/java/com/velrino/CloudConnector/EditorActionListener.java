/*
 * Turns an editor action into a click on the given button, acting on key-down or on actions with
 * no key event; other key events pass through unhandled.
 */
package com.velrino.CloudConnector;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener
{
	private Button button;

  EditorActionListener(ConnectingTaskActivity activity, Button button)
	{
		this.button = button;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			button.performClick();
			return true;
		}
		return false;
	}

}
