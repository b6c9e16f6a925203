/*
 * Sends the manager's pending applications, package name to app name from extras, to the cloud
 * server in one SET_MOBILE_APPLICATIONS request on a background thread. extras is emptied only
 * after the request executes without throwing, so on failure the entries stay for a later upload.
 * No listener is notified and the task result is always null.
 */
package com.velrino.CloudConnector;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UploadApplicationsTask extends AsyncTask {
    private ApplicationManager manager = null;

    UploadApplicationsTask(ApplicationManager manager) {
        this.manager = manager;
    }

    private Void uploadApplications() {
        try {

            // An empty extras map sends nothing.
            if (manager.extras.size() > 0) {
                // Unlike the settings fetch, no connection timeout is set on this client.
                HttpClient httpClient = new DefaultHttpClient();
                String entity = null;

                JSONObject jsonMain = new JSONObject();
                JSONObject cmdData = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                try {
                    jsonMain.put("command", "SET_MOBILE_APPLICATIONS");

                    cmdData.put("userEmail", manager.cloudUser);

                    // Each entry becomes one {packageName, appName} object in the apps array, in
                    // the map's iteration order.
                    for (Map.Entry<String, String> app : (Set<Map.Entry<String, String>>) manager.extras.entrySet()) {
                        String packageName = app.getKey();
                        String appName = app.getValue();
                        JSONObject appJson = new JSONObject();
                        appJson.put("packageName", packageName);
                        appJson.put("appName", appName);
                        jsonArray.put(appJson);
                    }

                    cmdData.put("apps", jsonArray);

                    jsonMain.put("cmdData", cmdData);

                    entity = jsonMain.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent as the URL-encoded json query parameter to the same endpoint as the
                // settings fetch.
                String encodedJson = Uri.encode(entity);
                String url = "https://" + manager.cloudHost + "/cp-cloud-settings-root.php?json=";
                HttpGet request = new HttpGet(url + encodedJson);
                request.setHeader("Accept", "application/json");

                try {
                    // The response is neither read nor checked, so any HTTP status, including an
                    // error status, counts as sent and clears extras.
                    httpClient.execute(request);
                    manager.extras.clear();
                } catch (Exception e2) {
                    Logger.error("setUserApplications::Failed to get cloud settings: " + e2.getLocalizedMessage());
                }

            }
        } catch (Exception ex) {
            Logger.error("setCloudAllUserApplications.doInBackground" + ex.getMessage());
        }

        return null;
    }

    @Override
    protected final Object doInBackground(Object[] paramsObject) {
        return uploadApplications();
    }
}
