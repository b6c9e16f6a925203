package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SelectAuthMethodActivity: Cloud Connector select authentication methods
 * activity. See the xml file for layout.
 */
public class SelectAuthMethodActivity extends ListActivity implements
		AdapterView.OnItemSelectedListener, MessageConstants {
	/**
	 * Assign a spinner position for PinPad and keyFob
	 */
	private static int pinPadPosition = 0, keyFobPosition = 1;

	/**
	 * Finishes the activity after setting the selected authentication methods.
	 * 
	 * @param selectedPosition
	 *            position in authentication methods list which was selected.
	 */
	private void finishWithAuthMethod(int selectedPosition) {
		Intent result = new Intent();
		Bundle extras = new Bundle();

		extras.putInt("chosenAuthMethod", selectedPosition);
		result.putExtras(extras);
		setResult(RESULT_OK, result);
		finish();
	}// finishWithAuthMethod

	/**
	 * Initialize the activity: set the list adapter from the selection
	 * markup list items and fill the token type spinner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Selectable shell items
		String[] selections;
		// Instance of inner item - which is the spinner (list of drop down)
		ArrayList<HashMap<String, ?>> spinnerOptions;
		// selectable radio elements
		String[] commonElemsArray;
		ArrayAdapter<String> arrayAdapter;
		ActionBar actionBar;

		super.onCreate(savedInstanceState);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		setContentView(R.layout.activity_select_auth_methods);
		commonElemsArray = getResources().getStringArray(
				R.array.list_of_selection_markups);
		// remove the last three elements
		selections = new String[commonElemsArray.length - 3];
		for (int ii = 0; ii < selections.length; ii++) {
			selections[ii] = commonElemsArray[ii];
		}// for
		arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.row_radio_button, R.id.text_check, selections);
		this.setListAdapter(arrayAdapter);

		spinnerOptions = new ArrayList<HashMap<String, ?>>();
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("Name", "PinPad");
		item.put("Icon", R.drawable.pin_pad);
		spinnerOptions.add(item);
		item = new HashMap<String, Object>();
		item.put("Name", "KeyFob");
		item.put("Icon", R.drawable.key_fob);
		spinnerOptions.add(item);
		item = new HashMap<String, Object>();
		item.put("Name", "None");
		item.put("Icon", R.drawable.key_fob);
		spinnerOptions.add(item);

		Spinner sp = (Spinner) findViewById(R.id.spinnerPKeyID);
		AuthMethodAdapter adapter = new AuthMethodAdapter(this,
				getApplicationContext(), spinnerOptions, R.layout.spinner_rows,
				new String[] { "Name", "Icon" }, new int[] {
						R.id.txtViewLoccryptname, R.id.lockcryptimageView1 });
		sp.setAdapter(adapter);
		sp.setSelection(2);
		sp.setOnItemSelectedListener(this);
		if (getIntent().getBooleanExtra("onlySecureIDWasChosen", false)) {
			// no auth methods selected at the moment, so clicking on secureID
			// spinner
			sp.performClick();
		}
	}// onCreate

	@Override
	public void onItemSelected(AdapterView<?> spinner, View arg1,
			int selectedPosition, long itemInd) {
		int spinnerId = spinner.getId();
		switch (spinnerId) {
		case R.id.spinnerPKeyID:// token type spinner
			if (pinPadPosition == selectedPosition) {
				finishWithAuthMethod(4);
			} else if (keyFobPosition == selectedPosition) {
				finishWithAuthMethod(5);
			}// else if
			break;

		default:
			Logger.info("Item selected from unknown spinner ID: At select auth methods activity!");
		}// switch
	}// onItemSelected

	/**
	 * onListItemClick: Handle the actions related to clicking in one of the
	 * activity list items. Positions 0, 1 and 3 finish with the clicked
	 * position; position 2 opens the token type spinner.
	 * 
	 * @param list
	 *            - clicked
	 * 
	 * @param view
	 *            - pressed
	 * 
	 * @param position
	 *            - clicked
	 * 
	 * @param id
	 *            - clicked
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		boolean finish = true;
		super.onListItemClick(list, view, position, id);
		switch (position) {
		case 0:
		case 1:
		case 3:
			break;
		case 2:// open the token type spinner
			((Spinner) findViewById(R.id.spinnerPKeyID)).performClick();
			finish = false;
			break;
		default:
			// other positions do not finish the activity
			finish = false;
		}// switch
		if (finish == true) {// if a valid option has been chosen
			finishWithAuthMethod(position);
		}// if
	}// onListItemClick

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

}// class SelectAuthMethodActivity
