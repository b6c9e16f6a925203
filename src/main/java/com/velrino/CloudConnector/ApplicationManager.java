/*
 * Application singleton that keeps the configured sites and client certificates as lists of string
 * maps. Each list is saved as a JSON array in the "Nemo" shared preferences and reloaded in
 * onCreate. onCreate must run first, because it fills the preferences, sites, certificates, device
 * ID, debug level and connector that the other methods read. Cloud settings fetches and app-list
 * uploads run as background tasks, each held back by a 20 second window kept in lastCacheTime and
 * lastUploadTime. Suspend, whitelist and block flags are read straight from preferences, with
 * logged defaults while preferences is still null.
 */
package com.velrino.CloudConnector;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyChain;
import android.telephony.TelephonyManager;

import com.velrino.CloudConnector.root.RootChecker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationManager extends Application implements
		MessageConstants {

	/**
	 * Set once in onCreate so code without a Context can reach the application context through
	 * getAppContext; null before then.
	 */
	private static Context appContext = null;
	/**
	 * Index into sites of the chosen site; -1 until onCreate reads it from preferences, where -1
	 * is also the default.
	 */
	private int selectedSite;
	/**
	 * -1 until onCreate loads the stored level, whose default is 1.
	 */
	private int debugLevel;
	private String deviceId = null;
	/**
	 * The app version string split at its last dot in onCreate, e.g. "3.2.17" gives prefix "3.2"
	 * and suffix "17".
	 */
	private String versionPrefix = null;
	private String versionSuffix = null;
	/**
	 * Stays empty rather than null when the Wi-Fi manager reports no address.
	 */
	private String macAddress = "";

	private CloudConnector connector = null;
	SharedPreferences preferences;
	
	/**
	 * List of Map entries in saved order; selectedSite, addSite, removeSite and getSite all work
	 * with indices into it.
	 */
	List sites;

	/**
	 * Filled by hasCloudSite from the first site whose "cloud" value is "true"; cleared by
	 * clearCloudSettings.
	 */
	String cloudUser = null;
	String cloudHost = null;
	/**
	 * Start times of the last settings fetch and the last upload, used for the 20 second windows
	 * in requestCache and fetchCloudData.
	 */
	private Date lastCacheTime = null;
	private Date lastUploadTime = null;
	/**
	 * Package-visible flag read by requestCache to report CACHE_IN_PROGRESS inside its window;
	 * cancelCloudSettingsRequest clears it.
	 */
	boolean cacheInProgress = false;
	private GetCloudSettingsTask settingsTask = null;
	private int retryCount = 0;

	/**
	 * Certificate text held in memory; installCertificate hands its bytes to the system installer
	 * and clearCloudSettings drops it.
	 */
	String certificateFile = null;
	/**
	 * Loaded from "certInfo" by loadCertificates; each entry is identified by "p12file" or "alias"
	 * depending on its "type".
	 */
	private List certificates;
	/**
	 * Filled by addToWhiteList; separate from the preference set that getWhiteListApps returns.
	 */
	Set whiteList = new HashSet();

	/**
	 * Key/value pairs gathered by putSetting and saveSuspendedApp, the latter mapping package name
	 * to app name.
	 */
	Map extras = new HashMap();
	/**
	 * Result of RootChecker.isRooted taken at onCreate, unlike isRooted, which reads a stored
	 * preference.
	 */
	private boolean secureFlag = false;

	public ApplicationManager() {
		selectedSite = -1;
		debugLevel = -1;
		deviceId = null;
	}

	/**
	 * Copies each top-level key of json with its value read through getString, so numbers and
	 * booleans become text, e.g. {"port":443} maps "port" to "443".
	 */
	public static Map jsonToMap(JSONObject json) throws JSONException {
		Map map = new HashMap();

		for (int j = 0; j < json.names().length(); j++) {
			String key = json.names().getString(j);
			map.put(key, json.getString(key));
		}
		return map;
	}

	// each entry is an array whose second element is the value to whitelist
	static void addToWhiteList(ApplicationManager manager, JSONArray array) {
		// A bad entry (not an array, too short, or with a non-string second element) is logged and
		// skipped so the rest still load, e.g. [["a","com.x"],["b"]] adds only "com.x".
		for (int j = 0; j < array.length(); j++) {
			try {
				String app = (String) ((JSONArray) array.get(j)).get(1);
				manager.whiteList.add(app);
			} catch (Exception e) {
				Logger.error("Failed to add value to cloud whiteList" + e);
			}
		}
	}

	/**
	 * Same copy as jsonToMap; loadCertificates uses it for certificate entries.
	 */
	public static Map jsonToStringMap(JSONObject json) throws JSONException {
		Map map = new HashMap();

		for (int j = 0; j < json.names().length(); j++) {
			String key = json.names().getString(j);
			map.put(key, json.getString(key));
		}
		return map;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Returns null for null input, and also for text that is not a JSON object, after logging the
	 * parse error.
	 */
	public static Map siteFromString(String s) {
		Map map = null;

		if (s != null) {
			try {
				JSONObject json = new JSONObject(s);
				map = jsonToMap(json);
			} catch (JSONException e) {
				Logger.error("siteFromString", e);
			}
		}

		return map;
	}

	/**
	 * Writes {"sites":[...]} under "siteInfo". An empty array is put first because accumulate
	 * appends to an existing array, so a single site still saves in array form and an empty list
	 * saves as [], the shape onCreate reads back.
	 */
	private void saveSites() {
		try {
			JSONObject json = new JSONObject();
			json.put("sites", new JSONArray());
			Iterator iterator = sites.iterator();

			while (iterator.hasNext()) {
				Map site = (Map) iterator.next();

				json.accumulate("sites", new JSONObject(site));
			}

			String jsonString = json.toString();

			preferences.edit().putString("siteInfo", jsonString).commit();
			Logger.info("saved site info");
			Logger.debug(jsonString);
		} catch (JSONException e) {
			Logger.error("site save", e);
		}
	}

	/**
	 * Rebuilds certificates from "certInfo". The list is created before parsing, so it is empty
	 * but never null when nothing is stored. On a parse error, entries read so far stay in the
	 * list and the stored value is deleted.
	 */
	private void loadCertificates() {
		try {
			certificates = new ArrayList();
			String json = preferences.getString("certInfo", null);

			if (json != null) {
				Logger.info("loaded certificate info");
				Logger.debug(json);
				JSONObject jsonObject = new JSONObject(json);

				for (int j = 0; j < jsonObject.getJSONArray("certificates")
						.length(); j++) {
					certificates.add(jsonToStringMap(jsonObject.getJSONArray(
							"certificates").getJSONObject(j)));
				}
			}
		} catch (JSONException e) {
			Logger.error("certificate load" + " - removing certInfo", e);
			preferences.edit().remove("certInfo").commit();
		}
	}

	/**
	 * Same shape as saveSites, under the key "certificates" in "certInfo".
	 */
	private void saveCertificates() {
		try {
			JSONObject json = new JSONObject();
			json.put("certificates", new JSONArray());

			Iterator iterator = certificates.iterator();
			while (iterator.hasNext()) {
				Map certificate = (Map) iterator.next();
				json.accumulate("certificates", new JSONObject(certificate));
			}

			String jsonString = json.toString();
			preferences.edit().putString("certInfo", jsonString).commit();
			Logger.info("saved cert info");
			// Before logging, each run of hex values such as "0x1f 0xa0 " is replaced by a single
			// "*", keeping those values out of the log text.
			Logger.debug(jsonString.replaceAll("(0x[0-9a-f]+\\s?)+", "*"));
		} catch (JSONException e) {
			Logger.error("certificates save", e);
		}
	}

	/**
	 * Finds the first certificate in the system CA store whose issuer name contains a fixed host
	 * name. It accepts newCertificate only if the bytes parse as X.509 and expire later than that
	 * stored certificate. Returns true when no such issuer exists or the store cannot be read.
	 * Returns false when parsing fails or the expiry is not later.
	 */
	private static Boolean isCloudCertificateValid(byte[] newCertificate) {
		Boolean res = true;
		KeyStore trustStore = null;
		try {
			trustStore = KeyStore.getInstance("AndroidCAStore");
			if (trustStore != null)
			{
			  trustStore.load(null, null);
			  Enumeration aliases = trustStore.aliases();
			  
			  while (aliases.hasMoreElements())
			  {
			    String alias = (String)aliases.nextElement();
			    X509Certificate cert = (X509Certificate)trustStore.getCertificate(alias);
			    if (cert.getIssuerDN().getName().contains("cloud.services.ssl.velrino.com"))
			    {
			      X509Certificate newCert;
			      try {
			        InputStream inStream = new ByteArrayInputStream(newCertificate);
			        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			        newCert = (X509Certificate)certFactory.generateCertificate(inStream);
			      } catch (CertificateException ce) {
			        Logger.error("Failed to parse cloud certificate" + ce);
			        res = false;
			        break;
			      }
			      // after is strict, so a new certificate with the same expiry as the stored one
			      // gives false.
			      if (newCert != null && newCert.getNotAfter().after(cert.getNotAfter()))
			    	  res = true;
			      else
			    	  res = false;
			      break;
			    }
			  }
			}
			
		}
		catch (Exception e){
			e.printStackTrace();
			res = true;
		}
	
		return res;
	}
	
	/**
	 * True when any map in the list has a "p12file" equal to p12; a null p12 never matches.
	 * deleteCertificate runs it over the site list.
	 */
	private static boolean isP12InList(String p12, List certificates) {
		boolean retVal = false;
		Iterator iterator = certificates.iterator();

		while (iterator.hasNext()) {
			Map certificate = (Map) iterator.next();
			String p12file = (String) certificate.get("p12file");

			if (p12file != null
					&& p12file.equals(p12)) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}
	
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Besides answering, copies "user" and "host" of the first cloud site into cloudUser and
	 * cloudHost; when no cloud site exists they keep their earlier values. Needs sites loaded by
	 * onCreate.
	 */
	public final boolean hasCloudSite() {
		boolean retVal = false;
		Iterator iterator = sites.iterator();

		while (iterator.hasNext()) {
			Map site = (Map) iterator.next();
			String cloud = (String) site.get("cloud");

			if ("true".equals(cloud)) {
				cloudUser = (String) site.get("user");
				cloudHost = (String) site.get("host");
				retVal = true;

				break;
			}
		}

		return retVal;
	}

	/**
	 * Appends, saves the whole list and returns the new entry's index, e.g. 2 when two sites
	 * existed before.
	 */
	public final int addSite(Map site) {
		sites.add(site);
		saveSites();
		return sites.size() - 1;
	}

	/**
	 * Returns the first site whose "p12file" matches, or null for an empty name, no sites or no
	 * match.
	 */
	public final Map findSiteByFile(String p12file) {
		Map retVal = null;

		if (sites != null && !sites.isEmpty() && !Utils.isNullOrEmpty(p12file)) {
			for (int siteIndex = 0; siteIndex < sites.size(); ++siteIndex) {
				Map site = (Map) sites.get(siteIndex);
				String thisFile = (String) site.get("p12file");

				if (thisFile != null && thisFile.equals(p12file)) {
					retVal = site;

					break;
				}
			}
		}

		return retVal;
	}

	
	/**
	 * Turns certificateFile into bytes with the platform default charset and checks them with
	 * isCloudCertificateValid; only then does it open the system installer. Does nothing while
	 * certificateFile is null.
	 */
	public final void installCertificate() {
		try {
			if (certificateFile != null) {
				byte mybyte[] = new byte[(int) certificateFile.length()];
				try {
					mybyte = certificateFile.getBytes();
				} catch (Exception ex) {
					Logger.error("Error Reading The File.");
				}
				if (isCloudCertificateValid(mybyte)){
					Intent intent = KeyChain.createInstallIntent();
					intent.putExtra(KeyChain.EXTRA_CERTIFICATE, mybyte);

					intent.putExtra(KeyChain.EXTRA_NAME, "Cloud Connector SSL");

					// Needed because the activity is started from the Application context rather
					// than from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Start the installer
					startActivity(intent);
				}
			}
		} catch (Exception exception) {
			Logger.error("error installing certificate file" + exception);
		}
	}

	/**
	 * Stores the index without a range check; getSite later returns null for an out-of-range
	 * value.
	 */
	public final void setSelectedSite(int site) {
		selectedSite = site;
		preferences.edit().putInt("selectedSite", site).commit();
	}

	/**
	 * Unless force is set, a call within 20 seconds of the last fetch start starts no task, and
	 * the handler, if any, is told CACHE_IN_PROGRESS or CACHE_DONE at once. Otherwise a new
	 * GetCloudSettingsTask runs with the handler, which may be null. E.g. a call 15 seconds after
	 * the last start is answered at once, while one 25 seconds after starts a fetch.
	 */
	public final void requestCache(final CloudSettingsHandler handler,
			boolean force) {
		Date now = new Date();

		if (!force && lastCacheTime != null
				&& now.getTime() <= lastCacheTime.getTime() + 20000L) {
			FetchStatus status;

			if (cacheInProgress) {
				status = FetchStatus.CACHE_IN_PROGRESS;
			} else {
				status = FetchStatus.CACHE_DONE;
			}

			if (handler != null) {
				handler.onCloudSettingsFetched(status);
			}
		} else {
			// Kept so cancelCloudSettingsRequest can stop this task.
			settingsTask = new GetCloudSettingsTask(this);
			settingsTask.execute(new CloudSettingsHandler[] { handler });
			lastCacheTime = now;
		}
	}

	public final void putSetting(String key, String value) {
		extras.put(key, value);
	}

	/**
	 * Finds the first stored certificate whose id field matches id. The field is "p12file" for
	 * type null or "pkcs#12", "alias" for "KeyChain", and none for other types. It then copies
	 * each key in CertificateListActivity.CERT_FIELD_LIST from certificate, putting null for a key
	 * certificate lacks. Nothing is saved here; saveAll persists it.
	 */
	public final void updateCertificate(String id, Map certificate) {
		if (certificates != null && !certificates.isEmpty() && certificate != null) {
			Iterator certIterator = certificates.iterator();
			while (certIterator.hasNext()) {
				Map ourCert = (Map) certIterator.next();
				String type = (String) ourCert.get("type");
				String idField;
				if (type == null || type.equals("pkcs#12"))
					idField = "p12file";
				else if (type.equals("KeyChain"))
					idField = "alias";
				else
					idField = null;
				if (idField != null) {
					Object idValue = ourCert.get(idField);
					if (id != null && id.equals(idValue))
					{
						for (String key : (List<String>) CertificateListActivity.CERT_FIELD_LIST)
							ourCert.put(key, certificate.get(key));
						break;
					}
				}
			}
		}
	}

	/**
	 * Uses the same id rule as updateCertificate. Returns -1 for no match, an empty id or no
	 * certificates; other types never match.
	 */
	public final int findCertIndex(String id) {
		int index = -1;
		if (certificates != null && !certificates.isEmpty() && !Utils.isNullOrEmpty(id)) {
			int certCount = certificates.size();
			for (int i = 0; i < certCount; ++i) {
				Map certificate = (Map) certificates.get(i);
				String certID = null;
				String type = (String) certificate.get("type");
				if (type == null || "pkcs#12".equals(type))
					certID = (String) certificate.get("p12file");
				else if ("KeyChain".equals(type))
					certID = (String) certificate.get("alias");
				if (certID != null && certID.equals(id)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Needs onCreate to have run, since it calls connector, which is null before then. Applies the
	 * level to Logger, passes it on through the connector, then stores it.
	 */
	public final void setDebugLevel(int level) {
		debugLevel = level;
		Logger.setLevel(level);
		connector.sendDebugLevelFromApp();
		preferences.edit().putInt("debug", level).commit();
	}

	public final boolean getSecureFlag() {
		return secureFlag;
	}

	/**
	 * Matches on both "issuer" and "serial"; a query lacking either key matches nothing.
	 */
	public final boolean hasCertificate(Map queryCert) {
		boolean hasCert = false;

		if (certificates != null) {
			Iterator certIterator = certificates.iterator();

			while (certIterator.hasNext()) {
				Map ourCert = (Map) certIterator.next();

				if (queryCert.containsKey("issuer")
						&& queryCert.containsKey("serial")) {
					Object qCertIssuer = queryCert.get("issuer");
					Object qCertSerial = queryCert.get("serial");
					String certIssuer = (String) ourCert.get("issuer");
					String certSerial = (String) ourCert.get("serial");

					if (certIssuer.equals(qCertIssuer)
							&& certSerial.equals(qCertSerial)) {
						hasCert = true;

						break;
					}
				}
			}
		}

		return hasCert;
	}

	/**
	 * Appends, saves and returns the new index. Returns 0 without adding while certificates is
	 * null, before onCreate loads it.
	 */
	public final int addCertificate(Map certificate) {
		int certIndex = 0;

		if (certificates != null) {
			certificates.add(certificate);
			saveCertificates();

			certIndex = certificates.size() - 1;
		}

		return certIndex;
	}

	public final String getCloudUser() {
		return cloudUser;
	}

	/**
	 * Null for an empty list or an index outside 0..size-1, e.g. -1 before any site is selected.
	 */
	public final Map getSite(int siteIndex) {
		Map retVal = null;

		if (sites != null && !sites.isEmpty()) {
			if (siteIndex >= 0 && siteIndex < sites.size()) {
				retVal = (Map) sites.get(siteIndex);
			} else {
				Logger.info("site requested is out of range");
			}
		} else {
			Logger.info("no sites found");
		}

		return retVal;
	}

	/**
	 * Same id rule as findCertIndex, returning the map itself or null.
	 */
	public final Map findCertificate(String id) {
		if (certificates != null && !certificates.isEmpty() && !Utils.isNullOrEmpty(id)) {
			Iterator certIterator = certificates.iterator();
			while (certIterator.hasNext()) {
				Map certificate = (Map) certIterator.next();
				String certID = null;
				String type = (String) certificate.get("type");
				if (type == null || "pkcs#12".equals(type))
					certID = (String) certificate.get("p12file");
				else if ("KeyChain".equals(type))
					certID = (String) certificate.get("alias");
				if (certID != null && certID.equals(id)) {
					return certificate;
				}
			}
		}
		return null;
	}

	/**
	 * Unforced, so it obeys the 20 second window.
	 */
	public final void refreshCache() {
		requestCache(null, false);
	}

	/**
	 * Asks for the cloud settings again; retry counts the earlier tries since the last connect.
	 */
	public final void getCloudSettings(int retry) {
		retryCount = retry;
		requestCache(null, false);
	}

	/**
	 * Stops a cloud settings fetch that is still running; its handler is not told.
	 */
	public final void cancelCloudSettingsRequest() {
		// cancel(true) also interrupts the task's thread if it is running. Clearing
		// cacheInProgress makes requestCache report CACHE_DONE rather than CACHE_IN_PROGRESS for
		// the rest of the window.
		if (settingsTask != null) {
			settingsTask.cancel(true);
			settingsTask = null;
		}
		cacheInProgress = false;
	}

	/**
	 * Forgets what the last fetch brought in memory (the CA certificate to install, the cloud
	 * user and host), so the next request fetches again from the current cloud site.
	 */
	public final void clearCloudSettings() {
		certificateFile = null;
		cloudUser = null;
		cloudHost = null;
		// Clearing lastCacheTime lifts the 20 second window, so the next requestCache starts a
		// fetch.
		lastCacheTime = null;
	}

	/**
	 * Lets the next upload of the app list go out at once, whatever its 20 second wait says.
	 */
	public final void reset() {
		lastUploadTime = null;
	}

	/**
	 * Sends what was recorded for the cloud (the suspended applications).
	 */
	public final void refresh() {
		fetchCloudData();
	}

	public final void setRetryCount(int count) {
		retryCount = count;
	}

	/**
	 * True once onCreate has loaded the settings and made the service connector.
	 */
	public final boolean isReady() {
		return connector != null;
	}

	/**
	 * Records an application that was suspended while the VPN was down, for the next upload.
	 */
	public final void saveSuspendedApp(String packageName, String appName) {
		putSetting(packageName, appName);
	}

	/**
	 * The user's own part of the suspend code: the cloud user the codes are issued for.
	 */
	public final String getSuspendKey() {
		// hasCloudSite runs first so cloudUser reflects the current site list; null when there is
		// no cloud site.
		return hasCloudSite() ? cloudUser : null;
	}

	/**
	 * suspend is in minutes, as isSuspended multiplies it by 60, and the start is stored in
	 * seconds since the epoch. The two values are written by separate commits.
	 */
	public final void setSuspendTime(int suspend) {
		long now = System.currentTimeMillis() / 1000L;
		if (preferences != null) {
			preferences.edit().putInt("cloudSuspendTime", suspend).commit();
			preferences.edit().putLong("cloudSuspendTimeStart", now)
					.commit();
		} else {
			Logger.info("mPrefs is empty - unable to setIsSupsend");
		}
	}

	/**
	 * Calls equals on each site's "name", so every site is expected to carry one.
	 */
	public final boolean hasSiteNamed(String siteName) {
		boolean retVal = false;
		Iterator siteIterator = sites.iterator();

		while (siteIterator.hasNext()) {
			Map site = (Map) siteIterator.next();
			String thisName = (String) site.get("name");

			if (thisName.equals(siteName)) {
				retVal = true;

				break;
			}
		}

		return retVal;
	}

	/**
	 * Starts an UploadApplicationsTask unless one started within the last 20 seconds; a skipped
	 * call does nothing and there is no force flag. E.g. calls at 0 s and 10 s start one task, and
	 * a call at 21 s starts another.
	 */
	public final void fetchCloudData() {
		Date now = new Date();

		if (lastUploadTime == null
				|| now.getTime() > lastUploadTime.getTime() + 20000L) {
			final UploadApplicationsTask task = new UploadApplicationsTask(this);
			task.execute(new Void[0]);

			lastUploadTime = now;
		}
	}

	/**
	 * Keeps selectedSite on the same site. Removing an earlier index shifts it down by one,
	 * removing the selected index falls back to 0, and removing a later one leaves it. E.g. with
	 * selectedSite 3, removing index 1 gives 2. Saves both the index and the list.
	 */
	public final void removeSite(int siteIndex) {
		if (sites != null && !sites.isEmpty() && siteIndex >= 0
				&& siteIndex < sites.size()) {
			sites.remove(siteIndex);

			if (siteIndex == selectedSite) {
				selectedSite = 0;
			} else if (siteIndex < selectedSite) {
				selectedSite -= 1;
			}
			preferences.edit().putInt("selectedSite", selectedSite).commit();

			saveSites();
		} else {
			Logger.info("invalid site requested");
		}
	}

	/**
	 * Selects and stores the first site with that name; false when none has it.
	 */
	public final boolean selectSiteByName(String siteName) {
		boolean success = false;

		for (int siteIndex = 0; siteIndex < sites.size(); ++siteIndex) {
			Map site = (Map) sites.get(siteIndex);
			String thisName = (String) site.get("name");

			if (thisName.equals(siteName)) {
				setSelectedSite(siteIndex);
				success = true;

				break;
			}
		}

		return success;
	}

	/**
	 * Null for an index outside the list.
	 */
	public final Map getCertificate(int certIndex) {
		Map retVal = null;

		if (certificates != null && !certificates.isEmpty() && certIndex >= 0
				&& certIndex < certificates.size()) {
			retVal = (Map) certificates.get(certIndex);
		}

		return retVal;
	}


	/**
	 * Returns the first site with that name, or null.
	 */
	public final Map getSiteByName(String siteName) {
		Map retVal = null;

		for (int siteIndex = 0; siteIndex < sites.size(); ++siteIndex) {
			Map site = (Map) sites.get(siteIndex);
			String thisName = (String) site.get("name");

			if (thisName.equals(siteName)) {
				retVal = site;

				break;
			}
		}

		return retVal;
	}

	/**
	 * Returns 0 after removing, -1 for a bad index, and -2 when some site's "p12file" equals the
	 * certificate's id, which keeps it. The id is compared with "p12file" whatever field it came
	 * from. The list is not saved here.
	 */
	public final int deleteCertificate(int certIndex) {
		int code = -1;
		if (certificates != null && !certificates.isEmpty() && certIndex >= 0
				&& certIndex < certificates.size()) {
			Map certDetails = (Map) certificates.get(certIndex);
			String type = (String) certDetails.get("type");
			String idField = null;
			if (type != null) {
				if (type.equals("pkcs#12"))
					idField = "p12file";
				else if (type.equals("KeyChain"))
					idField = "alias";
			}
			else {
				Logger.warn("In deleteCert(): certificate details doesn't comtain type: " + certDetails.toString());
				idField = "p12file";
			}
			String certID = (String)certDetails.get(idField);
			if (!isP12InList(certID, sites)){
				certificates.remove(certIndex);
				code = 0;
			} else {
				code = -2;
			}
		}
		return code;
	}

	public final String getAppDeviceId() {
		return deviceId;
	}

	
	/**
	 * Returns "(unknown)" when the package is not installed, instead of throwing.
	 */
	public final String getAppLabel(String packageName) {
		PackageManager packageManager = getApplicationContext().getPackageManager();
		ApplicationInfo applicationInfo = null;  
		try {
		    applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {}
		final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
		return applicationName;
	}
	

	public final String getVersionSuffix() {
		return versionSuffix;
	}

	public final String getVersionPrefix() {
		return versionPrefix;
	}

	public final String getMacAddress() {
		return macAddress;
	}

	public final CloudConnector getConnector() {
		return connector;
	}

	public final int getSelectedSite() {
		return selectedSite;
	}

	public final int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Order matters: preferences must be open before sites, certificates and the device ID are
	 * read, and sites must be loaded before hasCloudSite. connector is created last, so isReady
	 * turns true only after the rest is set up.
	 */
	@Override
	public final void onCreate()
	{
	  // save application context to store it once for future use
	  appContext = getApplicationContext();
	  secureFlag = RootChecker.isRooted();
	  String appVersion = SendLogActivity.getAppVersion(this); 
	  // Expects at least one dot in the version, e.g. "2.5.1" splits into "2.5" and "1".
	  int dot = appVersion.lastIndexOf('.');
	  versionPrefix = appVersion.substring(0, dot);
	  versionSuffix = appVersion.substring(dot + 1);
	  WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	  if (wifiManager != null) {
	    macAddress = wifiManager.getConnectionInfo().getMacAddress();
	    if (macAddress == null) {
	    	macAddress = "";
	    }
	  }
	  preferences = getSharedPreferences("Nemo", MODE_PRIVATE);
	  try
	  {
	    sites = new ArrayList();
	    String siteInfo = preferences.getString("siteInfo", null);
	    if (siteInfo != null)
	    {
	      Logger.info("loaded site info");
	      Logger.debug(siteInfo);
	      JSONObject siteJson = new JSONObject(siteInfo);
	      for (int k = 0; k < siteJson.getJSONArray("sites").length(); k++)
	    	  sites.add(jsonToMap(siteJson.getJSONArray("sites").getJSONObject(k)));
	    }
	  }
	  catch (JSONException e)
	  {
	    Logger.error("site load - removing siteInfo", e);
	    // Corrupt site data is deleted, but sites keeps the entries read before the error.
	    preferences.edit().remove("siteInfo").commit();
	  }
	  // Starts an unforced settings fetch at launch only when a cloud site exists; the check also
	  // fills cloudUser and cloudHost.
	  if (hasCloudSite()) {
		  requestCache(null, false);
	  }
	  loadCertificates();
	  // A stored "devID" is reused. Without one, if any pkcs#12 certificate has a non-empty
	  // "cert_pass_salt", an ID is built from telephony and Android IDs and saved to "devID".
	  // Otherwise Utils.getDeviceId supplies it.
	  String devIDInPreferences = preferences.getString("devID", "");
	  if (Utils.isNullOrEmpty(devIDInPreferences)) {
		  Logger.info("In ApplicationManager: Device ID not found in preferences");
		  boolean certsOldKey = false;
		  if (certificates != null && !certificates.isEmpty()) {
			  int certCount = certificates.size();
			  for (int i = 0; i < certCount; ++i) {
				  Map certificate = (Map) certificates.get(i);
				  String certType = (String) certificate.get("type");
				  if (certType == null || "pkcs#12".equals(certType)) {
					  String salt = (String) certificate.get("cert_pass_salt");
					  if (!Utils.isNullOrEmpty(salt)) {
						  certsOldKey = true;
						  break;
					  }
				  }
			  }
		  }
		  if (certsOldKey) {
			  Logger.info("ApplicationManager: Found certificates encypted with old key");
			  TelephonyManager mTelephonyMgr = (TelephonyManager)
					  getSystemService(Context.TELEPHONY_SERVICE);

			  String tmDevice, tmSerial, androidId;
			  tmDevice = "" + mTelephonyMgr.getDeviceId();
			  tmSerial = "" + mTelephonyMgr.getSimSerialNumber();
			  androidId = "" + Settings.Secure.getString(getContentResolver(),
					  Settings.Secure.ANDROID_ID);
			  // The UUID's high 64 bits are the Android ID's hashCode. The low 64 bits put the
			  // device ID hash in the upper half and OR in the SIM serial hash. A null from any
			  // lookup becomes the text "null" through string concatenation.
			  UUID deviceUuid = new UUID((long)androidId.hashCode(), 
					  ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			  if (deviceUuid != null) {
				  String key = deviceUuid.toString();
				  Logger.info("ApplicationManager: Generated old device ID");
				  // deviceId is set only when the commit succeeds, so a failed write leaves it
				  // null.
				  if (preferences.edit().putString("devID", key).commit() == false) {
					  Logger.warn("In ApplicationManager: failed to save device ID to shared preferences");
				  }
				  else {
					  Logger.info("ApplicationManager: Saved old device ID to preferences");
					  deviceId = key;
				  }
			  }
			  else {
				  Logger.warn("In ApplicationManager: got an empty device ID");
			  }
		  }
		  else {
			  Logger.info("ApplicationManager: Saved new device ID to preferences");
			  deviceId = Utils.getDeviceId(this).toString();
		  }
	  }
	  else {
		  deviceId = devIDInPreferences;
		  Logger.info("ApplicationManager: Device ID found in preferences");
	  }
	  // Read here so Logger.init below gets the stored level, default 1.
	  selectedSite = preferences.getInt("selectedSite", -1);
	  debugLevel = preferences.getInt("debug", 1);
	  Logger.init(this, debugLevel);
	  
	  connector = new CloudConnector(ApplicationManager.appContext);
	}

	/**
	 * Reads a stored flag rather than checking again; compare getSecureFlag.
	 */
	public final boolean isRooted() {
		boolean cloudRootedDevice = false;

		if (preferences != null) {
			cloudRootedDevice = preferences.getBoolean("cloudRootedDevice",
					false);
		} else {
			Logger.info("mPrefs is empty return CLOUD_IS_ROOTED=false");
		}
		return cloudRootedDevice;
	}

	public final boolean isDeviceAdmin() {
		boolean getIsDeviceAdmin = false;

		if (preferences != null) {
			getIsDeviceAdmin = preferences.getBoolean("cloudIsDeviceAdmin",
					false);
		} else {
			Logger.info("mPrefs is empty return CLOUD_IS_DEVICE_ADMIN=false");
		}

		return getIsDeviceAdmin;
	}

	public final boolean isBlockWhenDisconnected() {
		boolean getIsBlockForDisconnectedTunnel = false;

		if (preferences != null) {
			getIsBlockForDisconnectedTunnel = preferences.getBoolean(
					"cloudBlockAppWhenDisconnected", false);
		} else {
			Logger.info("mPrefs is empty return CLOUD_IS_BLOCK_APPLICATIONS=false");
		}

		return getIsBlockForDisconnectedTunnel;
	}

	/**
	 * The default ",10,60,240" begins with an empty entry before the comma-separated values.
	 */
	public final String getSuspendTimeOptions() {
		String suspendTimeOptions = null;

		if (preferences != null) {
			suspendTimeOptions = preferences.getString(
					"cloudSuspendTimeOptions", ",10,60,240");
		} else {
			Logger.info("mPrefs is empty return CLOUD_SUSPEND_TIME_MINUTES_OPTIONS=null");
		}

		return suspendTimeOptions;
	}

	/**
	 * Null when nothing is stored or before onCreate opens preferences.
	 */
	public final Set getWhiteListApps() {
		Set cloudWhiteListApps = null;

		if (preferences != null) {
			cloudWhiteListApps = preferences
					.getStringSet("cloudWhiteListApps", null);
		} else {
			Logger.info("mPrefs is empty return CLOUD_WHITELIST_APP=null");
		}

		return cloudWhiteListApps;
	}

	/**
	 * True while fewer than cloudSuspendTime*60 seconds have passed since cloudSuspendTimeStart.
	 * E.g. 10 minutes set 300 seconds ago gives 300 < 600, so true. With nothing stored both
	 * values are 0, and 0 < 0 gives false.
	 */
	public final boolean isSuspended() {
		// CLOUD_SUSPEND_TIME=value in minutes
		// CLOUD_SUSPEND_TIME_START=value in seconds (get time in ms / 1000)

		boolean getIsSuspend = false;

		if (preferences != null) {

			// Second param is a default value in case CLOUD_SUSPEND is not
			// in preferences it will return 0 as a default
			int suspendTimeInMinutes = preferences.getInt("cloudSuspendTime",
					0);
			long suspendTimeStartInSeconds = preferences.getLong(
					"cloudSuspendTimeStart", 0);

			long diffInSeconds = System.currentTimeMillis() / 1000L
					- suspendTimeStartInSeconds;

			if (diffInSeconds < suspendTimeInMinutes * 60) {
				Logger.debug("getIsSuspend=true, suspend start before "
						+ diffInSeconds + " seconds, suspned time is for "
						+ suspendTimeInMinutes * 60 + "seconds");
				getIsSuspend = true;
			} else {
				Logger.info("getIsSuspend=false");
			}
		} else {
			Logger.info("mPrefs is empty return getIsSuspend=false");
		}

		return getIsSuspend;
	}

	/**
	 * Persists both lists plus debug level and selected site; updateCertificate and
	 * deleteCertificate changes reach storage only through this.
	 */
	public final void saveAll() {
		saveSites();
		saveCertificates();
		preferences.edit().putInt("debug", debugLevel).commit();
		preferences.edit().putInt("selectedSite", selectedSite).commit();
	}

	/**
	 * Returns the live list, or null when it is empty; changes a caller makes to it are written by
	 * the next save.
	 */
	public final List getSites() {
		List retVal;

		if (sites != null && !sites.isEmpty()) {
			retVal = sites;
		} else {
			Logger.info("no sites found");

			retVal = null;
		}

		return retVal;
	}

	/**
	 * The live list, null before onCreate loads it.
	 */
	public final List getCertificates() {
		return certificates;
	}

	public final int getSiteCount() {
		int retVal = 0;

		if (sites != null && !sites.isEmpty()) {
			retVal = sites.size();
		}

		return retVal;
	}

	public final int getCertificateCount() {
		return certificates != null ? certificates.size() : 0;
	}
}
