/*
 * Lets the user pick a suspend period, either from a configured list of minute values or by typing
 * a code, and then confirms, records that period and leaves the screen. onCreate builds one radio
 * button per configured option plus a final manual-code choice. The click handler turns the
 * selected tag or typed code into suspendMinutes and opens the confirm dialog. confirmSuspend then
 * requests a sync, stores the period and closes the screen. A typed code is checked against one
 * derived from an MD5 hash of the suspend key and the current GMT hour, and the previous hour is
 * also tried.
 */
package com.velrino.CloudConnector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CloudSuspendActivity extends CloudActivity {

	// member variables
	EditText suspendCodeInput;
	private Button suspendButton; 
	/**
	 * Period chosen by the last click; confirmSuspend passes it to setSuspendTime.
	 */
	int suspendMinutes;
	
	
	/**
	 * Compares the codes character by character, except positions 1, 4 and 7, whose user
	 * characters are collected in order. Returns those three characters on a full match, and an
	 * empty string on any mismatch or length difference. Example: generated "52657049" with user
	 * "52650045" yields "205".
	 */
	static String matchSuspendCode(String generatedCode, String userCode ) {
		boolean retVal = true;
		String numCode = "";
		if ( generatedCode.length() == userCode.length() ) 
			for ( int i = 0; i < userCode.length(); i++ ) {
				// positions 1, 4 and 7 carry the suspend period, the rest must match the generated code
				if (i == 1 || i == 4 || i == 7 ) {
					numCode+= userCode.substring( i, i + 1 ) ;
					continue;
				}
				
				if ( userCode.substring( i, i + 1 ).equals( generatedCode.substring(i, i + 1) ) ) 
					continue;
				else {
					retVal = false;
					break;
				}
			}
		else { 
			retVal = false;
			Logger.debug("User suspend code length different than expected");
		}
		
		// Drops digits gathered before a mismatch, so callers only have to check for the empty
		// string.
		if ( retVal == false ) 
			numCode = "";
		
		return numCode;
	}

	/**
	 * Formats the date as day, month, year and hour, and hashes the suspend key, that stamp and a
	 * fixed suffix with MD5. It then upper-cases the hex and joins the decimal character codes of
	 * its first four characters. Hex digits give codes 48 to 57 and A to F give 65 to 70, so a
	 * produced code is eight digits; "5A0F" gives "53654870".
	 */
	private String buildSuspendCode( Date date ) 
	{
		String finalCode = null;
		SimpleDateFormat df = new SimpleDateFormat("ddMMyyHH");
		// GMT makes the hour stamp the same on devices in different zones at the same moment.
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		SimpleDateFormat fillDoubleDigit = new SimpleDateFormat("ddMMyyHH");
		String hourStamp = df.format(date);
		String md5 = md5Hex( appManager.getSuspendKey() + hourStamp + "fwcloud").toUpperCase();
		try {
			 // each of the first four hash characters contributes its character code
			 finalCode = "";
			 for (int i=0; i<4; i+=1)
				 finalCode += String.valueOf((int)md5.charAt(i));
		} 
		catch (Exception e) 
		{
			// Any failure, such as a hash with fewer than four characters, yields null.
			finalCode = null;
		}
		return finalCode;
		
	}

	/**
	 * Reads the tag of the checked radio button. A numeric tag is taken directly as minutes. The
	 * manual choice validates the typed code against the current hour and, failing that, the
	 * previous hour. A mismatch or unusable duration shows the error dialog, clears the input and
	 * returns before the confirm dialog.
	 */
	static void onSuspendClicked(CloudSuspendActivity activity) {
		RadioGroup rg = (RadioGroup) activity.findViewById(R.id.cc_suspend_choices);
		String tag = (String) ((RadioButton) activity.findViewById(rg.getCheckedRadioButtonId())).getTag();
		if ( tag == "manualSuspend" ) {
			if ( activity.suspendCodeInput.getText().toString() != "" ) {
				String userCode = activity.suspendCodeInput.getText().toString();
				String numCode = matchSuspendCode( activity.buildSuspendCode(new Date()), userCode );
				if ( numCode == "" ) {
					// the code may have been generated during the previous hour
					numCode = matchSuspendCode( activity.buildSuspendCode(new Date(System.currentTimeMillis() - 3600000L)), userCode );
				}
				if ( numCode == "" ) {
					activity.errorMessage = (String) activity.getText(R.string.cc_suspend_code_mismatch);
					activity.showDialog(DialogId.ERROR.code);
					activity.suspendCodeInput.setText("");
					return;
				}
				int minutes;
				if ( numCode != null && numCode.length() == 3 ) {
					// first digit selects the unit, the other two the count
					int unit = Integer.parseInt(numCode.substring(0, 1));
					int count = Integer.parseInt(numCode.substring(1, 3));
					int unitMinutes;
					switch (unit) {
						case 1:
							unitMinutes = 1;
							break;
						case 2:
							unitMinutes = 60;
							break;
						case 3:
							unitMinutes = 1440;
							break;
						case 4:
							unitMinutes = 10080;
							break;
						default:
							unitMinutes = -1;
							break;
					}
					// Unit 1 to 4 means minutes, hours, days or weeks; "205" gives 60 × 5 = 300
					// minutes and "412" gives 10080 × 12 = 120960. An unknown unit gives -1 and a
					// count of 00 gives 0, and both are rejected below.
					minutes = unitMinutes * count;
				} else {
					minutes = 0;
				}
				if ( minutes <= 0 ) {
					activity.errorMessage = (String) activity.getText(R.string.cc_suspend_code_mismatch);
					activity.showDialog(DialogId.ERROR.code);
					activity.suspendCodeInput.setText("");
					return;
				}
				activity.suspendMinutes = minutes;
			}
		} else {
			try {
				// Preset buttons carry their minute count as the tag, set in buildSuspendWindow.
				activity.suspendMinutes = Integer.parseInt(tag);
			} catch (NumberFormatException e) {
				activity.suspendMinutes = 0;
				activity.errorMessage = (String) activity.getText(R.string.cc_suspend_invalid_option);
				activity.showDialog(DialogId.ERROR.code);
				activity.suspendCodeInput.setText("");
			}
		}
		activity.showDialog(DialogId.CONFIRM_DISCONNECT.code);
	}

	/**
	 * Requests a sync with the reason's ordinal, records the suspend period and closes the screen.
	 * It uses the base back handling, so the device-admin block in onBackPressed does not apply.
	 */
	static void confirmSuspend(CloudSuspendActivity activity, RequestCode reason) {
		Logger.debug("Before disconnect");
		activity.appManager.getConnector().requestSync(activity, reason.ordinal(), 10, false, null);
		activity.appManager.setSuspendTime(activity.suspendMinutes);
		Logger.debug("Going to suspend application for " + activity.suspendMinutes + " minutes");
		activity.superOnBackPressed();
	}
	
	/**
	 * Returns the MD5 digest of the message's default-charset bytes as lowercase hex, or an empty
	 * string when MD5 is unavailable.
	 */
	private static String md5Hex (String message) {
		  String hash = "";
			try {
			    MessageDigest md;
				md = MessageDigest.getInstance("MD5");
			    md.update(message.getBytes());
			    byte[] byteData = md.digest();
			    //convert byte to hex 
			    StringBuffer sb = new StringBuffer();
				for (int i = 0; i < byteData.length; i++) {
					sb.append(Integer.toHexString((int) (byteData[i] & 0xff)));
				}
				hash = sb.toString();
			
			} 
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} 
		  return hash;
	}
	
	/**
	 * Converts a minute count to the largest unit below the next threshold, truncating by integer
	 * division. For example, 45 gives 45 with the minutes label, 90 gives 1 with the singular hour
	 * label, 3000 gives 2 days and 20160 gives 2 weeks. A non-numeric value returns null, and the
	 * caller then skips it.
	 */
	private String formatDuration( String value )
	{
		String retVal = null;
		try
		{
			int v = Integer.parseInt(value);
			
			if ( v < 60 ) { // less than 60 minutes
				retVal = Integer.toString(v) + " " + ((String) getText(R.string.cc_suspend_minutes)).toUpperCase(Locale.getDefault());
			} else if ( v < 24*60 ) { // less than 24 hours
                String format = " ";
                
                v /= 60;
                format += (v == 1) ? ((String) getText(R.string.cc_suspend_hour)).toUpperCase(Locale.getDefault()) : ((String) getText(R.string.cc_suspend_hours)).toUpperCase(Locale.getDefault());
                    
				retVal =  Integer.toString(v) + format;
			} else if ( v < 60*24*7 ) { // less than a week
                String format = " ";
                
                v /= (60*24);
                format += (v == 1) ? ((String) getText(R.string.cc_suspend_day)).toUpperCase(Locale.getDefault()) : ((String) getText(R.string.cc_suspend_days)).toUpperCase(Locale.getDefault());
                    
				retVal = Integer.toString(v) + format;
			} else { // weeks
                String format = " ";
                
                v /= (60*24*7);
                format += (v == 1) ? ((String) getText(R.string.cc_suspend_week)).toUpperCase(Locale.getDefault()) : ((String) getText(R.string.cc_suspend_weeks)).toUpperCase(Locale.getDefault());
   
				retVal = Integer.toString(v) + format;
			}
		} catch(Exception ex) {}
		return retVal;
	}


	/**
	 * When launched as the suspend view while the app is a device administrator, back only logs;
	 * otherwise normal back handling runs.
	 */
	@Override
	public void onBackPressed()
	{ 
		boolean isSuspendView = getIntent().getBooleanExtra("isSuspendView", false);
		if (isSuspendView && appManager.isDeviceAdmin()){
			CharSequence text = getResources().getString(R.string.cc_suspend_back_error);
			Logger.debug("Back button is disabled because the DeviceAdmin");
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildSuspendWindow();
	}
	
	/**
	 * The confirm-disconnect dialog is built here; any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if ( id == DialogId.CONFIRM_DISCONNECT.code )
			return new AlertDialog.Builder(this).
					setMessage(R.string.cc_connection_dialog_message).
					setPositiveButton(R.string.cc_cancel_button_text, new UserDisconnectListener(this)).
					setNegativeButton(R.string.cc_retry_connection_button_text, new DialogCancelListener(this)).
					create();
		else
			return super.onCreateDialog( id );
	}

	/**
	 * Fills the radio group from the comma-separated option list, skipping element 0. Each later
	 * entry with a parsable label becomes a button tagged with its minutes, and the manual-code
	 * button comes last. The first preset is checked and the code field disabled; if there is no
	 * usable first preset, the manual choice is checked instead.
	 */
	private void buildSuspendWindow() {
		
		setContentView(R.layout.cc_suspend_window);
		TextView navigationTextView=(TextView) findViewById(R.id.navigation_line_text_view);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd zzzz"); //date format to be displayed at the ui
		String currentTime = sdf.format(new Date());
		navigationTextView.setText(currentTime); //assign date and hour to text view
		
		String suspendOptions = appManager.getSuspendTimeOptions(); //comma-separated suspend periods in minutes
		String suspendLabel = getIntent().getStringExtra("suspenLabel"); //responsible for suspend text view
		TextView suspendLableTextView=(TextView) findViewById(R.id.cc_suspend_label);
 		suspendLableTextView.setText(suspendLabel);
		RadioGroup rg = (RadioGroup)findViewById(R.id.cc_suspend_choices);
		suspendCodeInput = ( EditText ) findViewById(R.id.cc_suspend_code);
	
		int checkId = 0;
		if ( suspendOptions == null ) { 
			// The leading comma makes element 0 empty; the loop starts at 1, leaving 10, 60 and
			// 240 minutes.
			suspendOptions = ",10,60,240";
		}
		String[] arr_split = suspendOptions.split(","); 
		
		for( int i =1; i<= arr_split.length-1; i++ ) {
			RadioButton radioButton = new RadioButton(this);
			String tempStr=arr_split[i];
			String label = formatDuration(tempStr);
			if ( label != null ){
				radioButton.setText(label);
				radioButton.setTag( arr_split[i] );
				rg.addView(radioButton);
				// RadioGroup assigns an id when the button is added, so getId is read after
				// addView. If entry 1 fails to parse, checkId stays 0.
				if(1==i){//first radio button is selected by default
					checkId=radioButton.getId();
				}
				
			}
		}
		
		RadioButton radioButton = new RadioButton(this);
		radioButton.setText( R.string.cc_suspend_self_option );
		radioButton.setTag ( "manualSuspend" );

		final float fontSize=this.getResources().getDimension(R.dimen.cc_last_connection_text_size);
		  if (fontSize>0){
              radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
          }
		rg.addView(radioButton);

		if(checkId>0){
			rg.check(checkId);
			suspendCodeInput.setEnabled(false);
		}
		else
			rg.check(radioButton.getId());
		
		suspendButton = (Button)findViewById(R.id.cc_suspend_v_button);
		suspendButton.setOnClickListener( new SuspendClickListener(this) );
		
	 	rg.setOnCheckedChangeListener( new RadioEnableListener(this, radioButton) ); 
	}

	/**
	 * Lets the static confirmSuspend reach the base back handling past the override above.
	 */
	private void superOnBackPressed() {
		super.onBackPressed();
	}
	
}//end of CloudSuspendActivity
