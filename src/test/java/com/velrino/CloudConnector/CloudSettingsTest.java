/*
 * Tests the fetch of cloud settings for a cloud site: a local CloudSettingsServer built from a
 * JSON file answers GET_PARAMS for USER, and the app either applies the settings or reports FAIL.
 * serve writes that file and starts the server, addCloudSite adds and selects a site marked cloud
 * for USER, and waitFor alternates sleeping with idling the main looper so a background result is
 * delivered. A test that starts a server must store it in server so the After method stops it.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.velrino.stubs.CloudSettingsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {
    /**
     * Both the key of the server's settings and the site's user; they must match for the server to
     * find the settings.
     */
    static final String USER = "alice@example.com";
    private CloudSettingsServer server;
    /**
     * Built per test instance; constructing ServiceHost binds the app to its VPN Service.
     */
    private final ApplicationManager app = new ServiceHost().app; // bound to the app's VPN Service

    /** Writes the stand-in server's settings for USER and starts it. */
    static CloudSettingsServer serve(JSONObject settings) throws Exception {
        File file = File.createTempFile("cloud", ".json");
        file.deleteOnExit();
        // The file holds {"users": {USER: settings}}, encoded as UTF-8.
        Files.write(file.toPath(), new JSONObject().put("users", new JSONObject().put(USER, settings)).toString().getBytes("UTF-8"));
        return new CloudSettingsServer(file);
    }

    static void addCloudSite(ApplicationManager app) {
        Map<String, String> site = new HashMap<>();
        site.put("name", "cloud");
        site.put("host", "localhost");
        site.put("user", USER);
        site.put("auth", "p");
        site.put("cloud", "true");
        app.setSelectedSite(app.addSite(site));
    }

    /** Lets the background task run and its result reach the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds, before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling runs whatever the background task has posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void theMainScreenFetchesAndAppliesTheCloudSettings() throws Exception {
        // Read from the stubs tree and served as "cert", so it can be compared with what the app
        // keeps.
        String ca = new String(Files.readAllBytes(new File("stubs/nemo/ca-cert.pem").toPath()), "US-ASCII");
        // error_code "0" is the success case (a non-zero code fails in the next test); the 310
        // value reappears below as the suspend time options, and 311 leads to the device admin
        // request.
        server = serve(new JSONObject().put("error_code", "0").put("300", "true").put("310", ",5,120")
                .put("311", "true").put("312", "true").put("cert", ca)
                .put("white_list", new JSONArray().put(new JSONArray().put("Maps").put("com.example.maps"))));
        addCloudSite(app);

        // setup() takes the activity through create, start and resume, which starts the fetch for
        // the selected cloud site.
        MainHandler main = Robolectric.buildActivity(MainHandler.class).setup().get();
        // SUCCESS reaches CloudSettingsHandler, which asks for device admin (311)
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent admin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());

        // The first request the server received; it must carry the command and the user's email.
        JSONObject asked = server.received().get(0);
        assertEquals("GET_PARAMS", asked.getString("command"));
        assertEquals(USER, asked.getJSONObject("cmdData").getString("userEmail"));
        assertTrue(app.isRooted());
        assertEquals(",5,120", app.getSuspendTimeOptions());
        assertTrue(app.isDeviceAdmin());
        assertTrue(app.isBlockWhenDisconnected());
        assertTrue(app.getWhiteListApps().contains("com.example.maps"));
        assertEquals(ca, app.certificateFile); // kept for the install after a connect
    }

    @Test
    public void aFailedFetchIsReportedAsFailedAndAppliesNothing() throws Exception {
        addCloudSite(app);
        List<FetchStatus> told = new ArrayList<>();
        // Passes null to the constructor and overrides only the callback, recording each status in
        // the order it came.
        CloudSettingsHandler listener = new CloudSettingsHandler(null) {
            @Override
            public void onCloudSettingsFetched(FetchStatus status) {
                told.add(status);
            }
        };

        // the server answers with a non-zero error_code
        server = serve(new JSONObject().put("error_code", "3").put("310", ",5,120"));
        // Every requestCache call here leads to exactly one callback, so told's size counts
        // finished requests.
        app.requestCache(listener, true);
        waitFor(() -> told.size() == 1);
        assertEquals(FetchStatus.FAIL, told.get(0));
        // A failed answer applies nothing, not even its 310 value, so the default options remain.
        assertEquals(",10,60,240", app.getSuspendTimeOptions()); // the default: nothing applied

        // no server
        server.stop();
        // Cleared so the After method does not stop a stopped server again.
        server = null;
        app.requestCache(listener, true);
        waitFor(() -> told.size() == 2);
        assertEquals(FetchStatus.FAIL, told.get(1));

        // an upload of the suspended apps does not count as a settings fetch
        app.clearCloudSettings();
        app.hasCloudSite();
        app.saveSuspendedApp("com.example.game", "Game");
        app.refresh();
        app.requestCache(listener, false);
        waitFor(() -> told.size() == 3);
        assertEquals(FetchStatus.FAIL, told.get(2)); // fetched, not CACHE_DONE
    }
}
