/*
 * Turns an incoming command uri into a Bundle: connect and disconnect commands need a siteName
 * query parameter, and any other uri is passed to UriConfigParser as a site-creation config. The
 * connect parameter is checked first, then disconnect, then the site-creation fallback, so a uri
 * carrying both connect and disconnect is treated as connect. A null result means no usable
 * command was found.
 */
package com.velrino.CloudConnector;

import android.net.Uri;
import android.os.Bundle;

public class ParseUriIntent implements MessageConstants {

	/**
	 * Parse an API command uri (connect, disconnect or create site) into a
	 * bundle describing the command.
	 * 
	 * @param data
	 *            The data passed with the intent.
	 * @return the command bundle, or null if the uri holds no valid command.
	 */
	static public Bundle parseUri(Uri data) {
		String siteNameFromIntent;
		Uri configUri;
		String connectOrDisconnectMethodName;
		Bundle bundle = null;
		
		Logger.debug("ParseUriIntent");
		if (data == null) {
			Logger.debug("ParseUriIntent: No uri supplied");
		} else {
			// Read once up front because both the connect and disconnect branches need it; the
			// create-site branch ignores it.
			siteNameFromIntent = Utils.getQueryParam(data, "siteName");
			connectOrDisconnectMethodName = "connect";
			// If the lookup throws NullPointerException, the preset value stays non-null, so the
			// connect branch is taken.
			try {
				connectOrDisconnectMethodName = data.getQueryParameter("connect");
			} catch (NullPointerException e) {
				// do nothing
			}
			// Only presence matters: any non-null value, e.g. ?connect=x&siteName=home, yields
			// siteName home, apiCommandType connect and apiRemoteActionsRequired true.
			if (null != connectOrDisconnectMethodName) {// connect
				Logger.debug("ParseUriIntent, Connect API method was called");
				if (Utils.isNullOrEmpty(siteNameFromIntent)) {
					Logger.debug("ParseUriIntent, Connect: Name missing from URI");
				} else {
					bundle = new Bundle();
					bundle.putString("siteName", siteNameFromIntent);

					bundle.putString("apiCommandType", "connect");
					bundle.putBoolean("apiRemoteActionsRequired", true);
					Logger.debug("ParseIntentUri, Successful command - return bundle.");
				}
			} else {// disconnect
				connectOrDisconnectMethodName = "disconnect";
				try {
					connectOrDisconnectMethodName = data.getQueryParameter("disconnect");
				} catch (NullPointerException e) {
					// do nothing
				}

				if (null != connectOrDisconnectMethodName) {// disconnect
					Logger.debug("ParseUriIntent, Disconnect API method was called");
					if (Utils.isNullOrEmpty(siteNameFromIntent)) {
						Logger.debug("ParseUriIntent, Disconnect: Name missing from URI");
					} else {
						bundle = new Bundle();
						bundle.putString("siteName", siteNameFromIntent);
						bundle.putString("apiCommandType", "disconnect");
						bundle.putBoolean("apiRemoteActionsRequired", true);
						Logger.debug("ParseIntentUri, Successful command - return bundle.");
					}
				} else {// create site
					Bundle siteBundle = new Bundle();
					// The whole uri string is parsed; a null result leaves bundle null. The
					// create-site bundle carries neither siteName nor apiRemoteActionsRequired.
					configUri = UriConfigParser.parseConfigUri(data.toString());
					if (configUri != null) {
						Logger.debug("ParseUriIntent, Site create api method was called");
						siteBundle.putString("siteCreationURI", configUri.toString());
						siteBundle.putString("apiCommandType", "createSite");
						Logger.debug("ParseIntentUri, Successful command - return bundle.");
						bundle = siteBundle;
					}
				}
			}
		}
		return bundle;
	}

}
