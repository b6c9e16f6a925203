/*
 * Fetches device settings from the cloud server on a background thread and stores them in the
 * ApplicationManager's preferences and fields. doInBackground passes the optional handler to
 * runFetch, which sets cacheInProgress and calls fetchCloudSettings; that method resolves user and
 * host, sends one GET_PARAMS request and saves each recognized reply key. onPostExecute then
 * reports the status to the handler and clears cacheInProgress.
 */
package com.velrino.CloudConnector;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GetCloudSettingsTask extends AsyncTask {
    private ApplicationManager manager = null;
    /**
     * Taken from the first execute argument in runFetch and read in onPostExecute; it stays null
     * when no argument is given, so nobody is notified.
     */
    private CloudSettingsHandler listener = null;

    GetCloudSettingsTask(ApplicationManager manager) {
        this.manager = manager;
    }

    /**
     * Returns FAIL when no cloud user is found, the reply has no entity, or any exception occurs
     * during the request or parsing.
     */
    private FetchStatus fetchCloudSettings() {
        FetchStatus status = FetchStatus.FAIL;
        // The site list is scanned only when user or host is unset; the loop never breaks, so the
        // last site whose cloud value equals the string "true" supplies both.
        if (manager.cloudUser == null || manager.cloudHost == null) {
            for (Map site : (List<Map>) manager.sites) {
                if ("true".equals(site.get("cloud"))) {
                    manager.cloudUser = (String) site.get("user");
                    manager.cloudHost = (String) site.get("host");
                }
            }
        }
        if (!(manager.cloudUser == null)) {
            JSONArray jsonArray;
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String entity = null;

            JSONObject jsonMain = new JSONObject();
            JSONObject cmdData = new JSONObject();

            try {
                jsonMain.put("command", "GET_PARAMS");

                cmdData.put("userEmail", manager.cloudUser);
                // The types go as one comma-separated string; the reply handling below reads keys
                // 300, 310, 311 and 312, plus cert and white_list.
                cmdData.put("types", "300, 310, 311, 312");

                jsonMain.put("cmdData", cmdData);

                entity = jsonMain.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole JSON document travels URL-encoded in the json query parameter of a GET,
            // not in a request body.
            String encodedJson = Uri.encode(entity);
            String url = "https://" + manager.cloudHost + "/cp-cloud-settings-root.php?json=";
            HttpGet request = new HttpGet(url + encodedJson);
            request.setHeader("Accept", "application/json");

            String replyText = "";

            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity responseEntity = response.getEntity();
                // A response without an entity writes nothing and leaves FAIL.
                if (responseEntity != null) {
                    InputStream is = responseEntity.getContent();
                    // The reply is read in full, one newline per line, before parsing; malformed
                    // JSON throws and is caught below.
                    replyText = readStream(is);
                    JSONObject jsonReply = new JSONObject(replyText);
                    // Settings are applied, and SUCCESS reported, only when error_code is "0".
                    if (jsonReply.getString("error_code").equals("0")) {
                        if (jsonReply.has("300")) {
                            String result = jsonReply.getString("300");
                            if (result != null) {
                                // Each key is committed on its own, so values saved before a later
                                // exception stay saved while the status stays FAIL. parseBoolean
                                // is true only for "true" in any case, so "1" stores false.
                                manager.preferences.edit().putBoolean("cloudRootedDevice", Boolean.parseBoolean(result)).commit();
                            }
                        }

                        if (jsonReply.has("310")) {
                            String suspend_opt = jsonReply.getString("310");
                            manager.preferences.edit().putString("cloudSuspendTimeOptions", suspend_opt).commit();
                        }

                        if (jsonReply.has("cert")) {
                            // The certificate goes only into a manager field, not into
                            // preferences.
                            manager.certificateFile = jsonReply.getString("cert");
                        }

                        if (jsonReply.has("312")) {
                            String blockWhenDisconnected = jsonReply.getString("312");
                            if (blockWhenDisconnected != null) {
                                manager.preferences.edit().putBoolean("cloudBlockAppWhenDisconnected", Boolean.parseBoolean(blockWhenDisconnected)).commit();
                            }
                        }

                        if (jsonReply.has("white_list")) {
                            jsonArray = jsonReply.getJSONArray("white_list");
                            ApplicationManager.addToWhiteList(manager, jsonArray);
                            // Saves manager.whiteList as it stands after addToWhiteList returns.
                            manager.preferences.edit().putStringSet("cloudWhiteListApps", manager.whiteList).commit();
                        }

                        if (jsonReply.has("311")) {
                            String isAdmin = jsonReply.getString("311");
                            if (isAdmin != null) {
                                manager.preferences.edit().putBoolean("cloudIsDeviceAdmin", Boolean.parseBoolean(isAdmin)).commit();
                            }
                        }
                        status = FetchStatus.SUCCESS;
                    }
                    is.close();
                }
            } catch (Exception e2) {
                Logger.error("GetCloudSettings:getCloudSetting: Failed to get cloud settings - "
                        + e2.getLocalizedMessage());
            }
        }
        return status;
    }

    /**
     * cacheInProgress is set before the fetch and cleared only in onPostExecute, so it stays true
     * for the whole background run.
     */
    private FetchStatus runFetch(CloudSettingsHandler... params) {
        FetchStatus status = FetchStatus.FAIL;
        this.listener = params.length > 0 ? params[0] : null;
        try {
            this.manager.cacheInProgress = true;
            status = this.fetchCloudSettings();
        } catch (Exception e) {
            Logger.error("cloud-debug: GetCloudSettings::doInBackground: - " + e);
        }
        return status;
    }

    /**
     * Appends a newline after every line read, so non-empty text ends with one; an IOException
     * keeps what was read so far, and the stream is closed either way.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String readLine = reader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    protected final Object doInBackground(Object[] paramsObject) {
        return runFetch((CloudSettingsHandler[]) paramsObject);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // The listener is told the fetch result.
        if (this.listener != null) {
            this.listener.onCloudSettingsFetched((FetchStatus) obj);
        }
        // Cleared after the listener call, so cacheInProgress is still true inside
        // onCloudSettingsFetched.
        this.manager.cacheInProgress = false;
    }
}
