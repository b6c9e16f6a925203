/*
 * Reacts to install-referrer and boot-completed broadcasts by launching MainHandler, after first
 * starting the VPN Service for any broadcast received. A referrer is turned into a command uri
 * passed as the activity's data; after boot, MainHandler gets an afterBoot flag instead.
 */
package com.velrino.CloudConnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Receiver: starts the service and launches the main handler for an install
 * referrer or after boot.
 */
public class Receiver extends BroadcastReceiver implements MessageConstants {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NEMO","action: " + intent.getAction());
		context.startService(new Intent(context, Service.class));

		Uri uri = null;
		String url = null;


		String action = intent.getAction();
		if("com.android.vending.INSTALL_REFERRER".equals(action)){
			  //this is the case where the app is downloaded from the market
			  String referrer = intent.getStringExtra("referrer");
			  if (referrer != null) {
			   // Spaces become '&' so a space-separated referrer such as siteName=home connect
			   // becomes the query siteName=home&connect.
			   referrer = referrer.replace(' ', '&');
			   Logger.info("referrer- going to start mainHandler intent with referrer " + referrer);
			   url = "cpcloudvpn:///?" + referrer;
			   uri = Uri.parse(url);

				Intent referrerIntent = new Intent(Intent.ACTION_MAIN);
			
				referrerIntent.setClass(context, MainHandler.class);
				// NEW_TASK is needed because a receiver's context is not an activity.
				referrerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				referrerIntent.setData(uri);
				context.startActivity(referrerIntent);			

			  }		
		}
		else{
			// Logged for every other action, including boot completed.
			Logger.debug("no referrer");
		}
		


		if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);

			mainIntent.setClass(context, MainHandler.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.putExtra("afterBoot",true);
			context.startActivity(mainIntent);
		}
	}
}// Receiver
