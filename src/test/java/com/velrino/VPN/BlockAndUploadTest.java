/*
 * Runs the app under Robolectric and follows one blocked app through it. A cloud site is selected,
 * blocking when disconnected is switched on, and a local settings server is started. The
 * foreground check sees another package on top and opens MainHandler, then BlockActivity, then
 * CloudSuspendActivity. A connect task then has to send that package to the server. The Service
 * singleton carries state across steps, so it is read only after the looper idles.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velrino.CloudConnector.ApplicationManager;
import com.velrino.CloudConnector.BlockActivity;
import com.velrino.CloudConnector.CloudSuspendActivity;
import com.velrino.CloudConnector.MainHandler;
import com.velrino.CloudConnector.R;
import com.velrino.stubs.CloudSettingsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockAndUploadTest {

    @Test
    public void anAppOpenedWhileDisconnectedIsBlockedAndUploadedAtTheNextConnect() throws Exception {
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // the app's own bindService creates the Service; the site selected below loads into it
        Service service = Service.instance;
        Map<String, String> site = new HashMap<>();
        site.put("name", "cloud");
        site.put("host", "localhost");
        site.put("user", "alice@example.com");
        site.put("auth", "p");
        site.put("cloud", "true");
        app.setSelectedSite(app.addSite(site));
        // commit() writes synchronously, so the flag is already stored when ForegroundAppTask
        // reads it.
        app.getSharedPreferences("Nemo", Context.MODE_PRIVATE).edit().putBoolean("cloudBlockAppWhenDisconnected", true).commit();
        File settings = File.createTempFile("cloud", ".json");
        settings.deleteOnExit();
        Files.write(settings.toPath(), "{\"users\":{\"alice@example.com\":{\"error_code\":\"0\",\"312\":\"true\"}}}".getBytes("UTF-8"));
        CloudSettingsServer server = new CloudSettingsServer(settings);

        service.connectionState = NetworkType.WIFI;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.game", "com.example.game.Play");
        // The shadowed ActivityManager reports com.example.game as the top task, the package
        // expected in the upload below.
        shadowOf(am).setTasks(Collections.singletonList(top));

        // Runs on the test thread, so any activity it starts is queued before the next line reads
        // it.
        new ForegroundAppTask(service, am).run();

        Intent block = shadowOf(app).getNextStartedActivity();
        assertEquals(MainHandler.class.getName(), block.getComponent().getClassName());
        MainHandler main = Robolectric.buildActivity(MainHandler.class, block).setup().get();
        TextView header = main.findViewById(R.id.txtName);
        assertEquals(main.getString(R.string.Suspended_header), header.getText().toString());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.suspend_title));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), next.getComponent().getClassName());
        BlockActivity blocked = Robolectric.buildActivity(BlockActivity.class, next).setup().get();
        blocked.findViewById(R.id.suspend_title).performClick();
        assertEquals(CloudSuspendActivity.class.getName(),
                shadowOf(blocked).getNextStartedActivity().getComponent().getClassName());

        // the next connect asks for the settings and sends the blocked app
        new ConnectTask(service).run();
        JSONObject upload = null;
        // Polls up to 300 times at 50 ms intervals, about 15 s, while the Service's threads talk
        // to the server. If no upload arrives, upload stays null and the test fails below.
        for (int i = 0; i < 300 && upload == null; i++) {
            Thread.sleep(50);
            for (JSONObject command : server.received())
                if ("SET_MOBILE_APPLICATIONS".equals(command.getString("command"))) upload = command;
        }
        // Frees port 443 for the next run's bind.
        server.stop();
        JSONArray apps = upload.getJSONObject("cmdData").getJSONArray("apps");
        assertEquals(1, apps.length());
        assertEquals("com.example.game", apps.getJSONObject(0).getString("packageName"));
        assertEquals("alice@example.com", upload.getJSONObject("cmdData").getString("userEmail"));
        // received() copies the commands in arrival order, so the settings request must come
        // before the upload.
        assertEquals("GET_PARAMS", server.received().get(0).getString("command"));
    }
}
