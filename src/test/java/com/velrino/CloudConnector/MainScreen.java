package com.velrino.CloudConnector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen driven as a user drives it, with the Service bound (ServiceHost) and the
 * gateway stand-in behind it. A test that connects gets its own class, so its own JVM: the
 * native library and the sandbox's statics outlive a test.
 */
abstract class MainScreen {

    ServiceHost host;

    /** The sandbox keeps statics between tests: the last test's Service must not stand in for this one's. */
    @Before
    public void bind() {
        CloudConnector.serviceMessenger = null;
        host = new ServiceHost();
    }
    ActivityController<MainHandler> ctl;
    MainHandler main;

    /** A site as SiteCreateActivity saves it (the gateway stand-in at localhost:443), selected. */
    void site(String name, String auth, String authString, String user) {
        Map<String, String> site = new HashMap<>();
        site.put("name", name);
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("auth", auth);
        site.put("authString", authString);
        site.put("user", user);
        site.put("cloud", "false");
        site.put("remoteActions", "yes");
        host.app.addSite(site);
        host.app.setSelectedSite(host.app.getSites().size() - 1);
        host.app.saveAll();
    }

    void launch(Intent intent) {
        ctl = Robolectric.buildActivity(MainHandler.class, intent).setup();
        main = ctl.get();
        ServiceHost.waitFor(() -> true, 0);
    }

    void launch() {
        launch(new Intent(host.app, MainHandler.class));
    }

    Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.main_container);
    }

    void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** Runs the ConnectingTaskActivity the main screen started until it finishes, and hands its result back. */
    Intent connecting() {
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        ctl.pause();
        ConnectingTaskActivity task = Robolectric.buildActivity(ConnectingTaskActivity.class, sent).setup().get();
        ServiceHost.waitFor(() -> task.isFinishing() || shadowOf(task).peekNextStartedActivityForResult() != null, 60000);
        if (!task.isFinishing()) // the system's VPN consent screen: the user allows it
            shadowOf(task).receiveResult(shadowOf(task).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ServiceHost.waitFor(task::isFinishing, 60000);
        shadowOf(main).receiveResult(sent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        ctl.resume();
        ServiceHost.waitFor(() -> true, 0);
        return sent;
    }

    void clickDialog(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        ServiceHost.waitFor(() -> true, 0);
    }
}
