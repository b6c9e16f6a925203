/*
 * Turns a loosely formatted configuration string into one URI on the cpcloudvpn scheme and checks
 * it. parseConfigUri forces the text into a single query, keeps only names listed in PARAM_NAMES,
 * marks cloud configs, then fills defaults through replaceParam, which moves each rewritten
 * parameter to the end. validationError reports the first bad parameter as a string resource id.
 */
package com.velrino.CloudConnector;

import android.content.res.Resources;
import android.net.Uri;

import java.util.Set;

public final class UriConfigParser implements MessageConstants {

    private static String DEFAULT_PORT = "443";
    /**
     * The only names parseConfigUri keeps, matched ignoring case and written back in this
     * spelling; any other name is logged and dropped.
     */
    private static String[] PARAM_NAMES = {
        "host",
        "name",
        "fingerprint",
        "user",
        "regkey",
        "auth",
        "tun",
        "port",
        "url",
        "remoteActions",
        "wifiOnly",
        "cloud"
    };

    // Returns the string resource id of the first validation problem found,
    // or that of the "no error" message when the URI is valid.
    public static int validationError(Uri uri, String creationType) {

        int result;

        // Only the first failure is reported, so a cloud URI lacking both regkey and host gives
        // the regkey error. The "true" test is case-sensitive.
        if ("true".equals(uri.getQueryParameter("cloud")) && !hasParamValue(uri, "regkey"))
            result = R.string.uri_err_no_regkey;
        else if (!"manual".equals(creationType) && !hasParamValue(uri, "fingerprint"))
            result = R.string.uri_err_no_fingerprint;
        else if (!hasParamValue(uri, "host"))
            result = R.string.uri_err_no_host;
        else if (!hasParamValue(uri, "tun", "kmp", "snx"))
            result = R.string.uri_err_bad_tun;
        else if (!hasParamValue(uri, "remoteActions", "yes", "no"))
            result = R.string.uri_err_bad_remote_actions;
        else if (!hasParamValue(uri, "wifiOnly", "yes", "no"))
            result = R.string.uri_err_bad_wifi_only;
        else
            result = R.string.UriOk;

        return result;
    }

    /**
     * Drops every existing occurrence of param and appends param=replace at the end, encoded, with
     * spaces turned into '+'. The other parameters keep their encoding. Example:
     * "cpcloudvpn:/?a=1&port=1&b=2" with port, 443 gives "cpcloudvpn:/?a=1&b=2&port=443".
     */
    private static Uri replaceParam(Uri uri, String param, String replace) {
        
        replace = Uri.encode(replace, " ").replaceAll(" ", "+");
            
        // Only scheme and encoded query survive; any authority or path of the input is dropped.
        String uriStr = uri.getScheme() + ":/?" + uri.getEncodedQuery();
        uriStr = uriStr.replaceAll(param + "[ ]*=[^&]*&*", "");
        if (replace != null)
            uriStr += "&" + param + "=" + replace;
        uriStr = uriStr.replaceAll("&&", "&").replace(":/?&", ":/?");
        
        return Uri.parse(uriStr);
    }

    public static Uri parseConfigUri(String uriString) {

        // normalize the input into a single cpcloudvpn:/? URI
        boolean hasUriBegin = uriString.contains("?");
        String [] uriParts = null;
        if (hasUriBegin)
            uriParts = uriString.split("\\?");

        String fixedUri = new String("");
        // Text with the scheme prefix has its parts after '?' rejoined, so "cpcloudvpn:/?host=a"
        // is unchanged; anything else, such as the bare query "host=a&port=1", is put whole after
        // "cpcloudvpn:/?".
        if (uriParts != null && uriParts.length > 1) {
        	if (uriParts[0].startsWith("cpcloudvpn:/")) {
        		fixedUri = "cpcloudvpn:/";
        		for (int i = 1; i < uriParts.length; ++i)
        			fixedUri += "?" + uriParts[i];
        	} else {
                fixedUri = "cpcloudvpn:/?" + uriString;
        	}
        } else {
            fixedUri = "cpcloudvpn:/?" + uriString;
        }

        Uri uri = Uri.parse(fixedUri);
        // Names come as a set, so a repeated name is emitted once, with its first value.
        Set<String> paramNames = uri.getQueryParameterNames();
    	boolean isCloudUri = false;

        Uri result;
        fixedUri = new String("cpcloudvpn:/?");
        for (String name : paramNames) {
        	// Any name containing the marker, not only an exact match, makes the config a cloud
        	// one; the marker itself is not copied.
        	if (name.contains("cp-cloud-ios-config")) {
        		fixedUri += "&cloud=true";
        		isCloudUri = true;
        	} else {
	            String value = Uri.encode(uri.getQueryParameter(name));
	            String paramName = findParamName(PARAM_NAMES, name);
	            if (paramName != null)
	                fixedUri += "&" + paramName + "=" + value;
	            else
	            	Logger.error("invalid URI parameter: '" + name + "'");
	        }
        }

        if (isCloudUri) {
    		if (!paramNames.contains("fingerprint"))
    			fixedUri += "&fingerprint=MAW+MAGI+MEEK+FATE+FILE+TUNG+DRUG+OW+TEAM+LIKE+DRUB+AIM";
    		if (!paramNames.contains("host")) {
    		    String[] parts = uriString.split("/");
    		    if (parts.length > 2)
    			     fixedUri += "&host=" + parts[2].split("[?:]")[0];
    		}
    		if (!paramNames.contains("os"))
    			uriString.split("/");
        }

        result = Uri.parse(fixedUri.replace("cpcloudvpn:/?&", "cpcloudvpn:/?"));

        // Cloud configs get placeholder name and host if missing, always get auth from the first
        // auth_methods entry, and have regkey upper-cased unless it starts with "cred:", so "ab12"
        // becomes "AB12".
        if ("true".equals(result.getQueryParameter("cloud"))) {
			String name = result.getQueryParameter("name");
			if (name == null || name.isEmpty())
				result = replaceParam(result, "name", "Example Cloud");
			String host = result.getQueryParameter("host");
			if (host == null || host.isEmpty())
				result = replaceParam(result, "host", "cloud.vendor.example");
        	
        	Resources res = ApplicationManager.getAppContext().getResources();
			String authMethod = res.getStringArray(R.array.auth_methods)[0];
			
			result = replaceParam(result, "auth", authMethod);
			String regKey = result.getQueryParameter("regkey");
			if (regKey != null && !regKey.startsWith("cred:"))
				result = replaceParam(result, "regkey", regKey.toUpperCase());
        }
        
        // A config still without a name is named after its host: host=vpn.example.com alone gives
        // name=vpn.example.com.
        String host = result.getQueryParameter("host");
        String name = result.getQueryParameter("name");
        if ((name == null || name.isEmpty()) && host != null)
        	result = replaceParam(result, "name", host);

        // Only absent or empty values are defaulted; a wrong value such as tun=xyz is kept for
        // validationError to reject.
        String port = result.getQueryParameter("port");
        if (port == null || port.isEmpty())
            result = replaceParam(result, "port", DEFAULT_PORT);
        String tunnel = result.getQueryParameter("tun");
        if (tunnel == null || tunnel.isEmpty())
            result = replaceParam(result, "tun", "kmp");
        String remoteActions = result.getQueryParameter("remoteActions");
        if (remoteActions == null || remoteActions.isEmpty())
            result = replaceParam(result, "remoteActions", "no");
        String wifiOnly = result.getQueryParameter("wifiOnly");
        if (wifiOnly == null || wifiOnly.isEmpty())
            result = replaceParam(result, "wifiOnly", "no");

        return result;
    }
    
    /**
     * Returns the PARAM_NAMES spelling, so "HOST" gives "host", or null when the name is not
     * listed.
     */
    private static String findParamName(String[] names, String name) {
        
        String res = null;
        for (String str : names) {
        	if (str.compareToIgnoreCase(name) == 0) {
        		res = str;
        		break;
        	}
        }
        return res;
    }

    /**
     * With no values, any non-empty value passes; otherwise it must equal one of them ignoring
     * case, so tun=KMP passes.
     */
    private static boolean hasParamValue(Uri uri, String name, String ... values) {
        String v = uri.getQueryParameter(name);
        boolean res = (v != null && !v.isEmpty());

        if (res && values.length != 0) {
            res = false;
            for (String s : values) {
                if (s.equalsIgnoreCase(v)) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }
}
