package com.velrino.CloudConnector;

import android.content.DialogInterface;

/**
 * Stores the server certificate details of the last reply in the site details, saves them and connects again.
 *
 */
final class SaveCredentialsClickListener implements DialogInterface.OnClickListener {

	private ConnectingTaskActivity activity;
	
	SaveCredentialsClickListener(ConnectingTaskActivity activity)
	{
		this.activity = activity;
	}
		
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		
		activity.certChangeDialog = null;
	  	
    	// Copies the server's cn, cacert and fingerprint from the last reply into the site
    	// details. They are persisted by saveAll before the connect command starts again.
    	activity.siteDetails.put("cn", activity.lastReply.getString("cn"));
    	activity.siteDetails.put("cacert", activity.lastReply.getString("cacert"));
		activity.siteDetails.put("fingerprint", activity.lastReply.getString("fingerprint"));
    	((ApplicationManager)activity.getApplication()).saveAll();
    	// Passes lastReply as the command data, and setRequestPending(true) runs only when
    	// startCommand returns true.
    	if(activity.startCommand(R.string.connect,R.string.connecting,0,21, false,activity.lastReply, true))
          activity.setRequestPending(true);
	}
}
