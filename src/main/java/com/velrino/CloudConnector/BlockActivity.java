/*
 * Shows the block screen layout. Once the options menu is built, it turns the suspend_title view
 * into an enabled button with the suspend label, which opens the suspend screen through
 * OpenSuspendScreenListener.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Button;

public class BlockActivity extends Activity {

	private Button actionButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.block_activity);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.suspend_activity, menu);

		actionButton = (Button) findViewById(R.id.suspend_title);

		actionButton.setText(R.string.suspend_action_label);
		actionButton.setEnabled(true);
		actionButton.setOnClickListener(new OpenSuspendScreenListener(this));

		return true;
	}
}
