/*
 * Tests what the Service does when it is started rather than bound: home-screen widgets, the
 * toggle action, the boot and install-referrer receiver, and the always-on reminder with its
 * foreground check. Robolectric only records startService calls. The test therefore holds the
 * Service instance created for the app's binding and passes each recorded Intent to its
 * onStartCommand by hand, with rising start ids. Starts already recorded at construction are
 * drained first, so started() in a test sees only that test's starts. site() saves and selects a
 * site; for certificate auth it also installs a PKCS#12 re-encoded under a derived password.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    private final ServiceHost host = new ServiceHost();
    /**
     * Field initializers run in textual order, so the host and its binding exist before the
     * instance is read.
     */
    private final com.velrino.VPN.Service service = running();
    /**
     * Incremented on each delivery, so every onStartCommand call gets a new start id, as Android
     * gives.
     */
    private int startId;
    {
        // the starts sent while the app came up (CloudConnector sends one when it binds)
        for (Intent sent; (sent = shadowOf(host.app).getNextStartedService()) != null; ) start(sent);
    }

    /** The Service Robolectric created for the binding (VPN/Service keeps it in its instance field). */
    private static com.velrino.VPN.Service running() {
        try {
            // The field is static, hence get(null), and it is read by reflection with
            // setAccessible.
            Field f = com.velrino.VPN.Service.class.getDeclaredField("instance");
            f.setAccessible(true);
            return (com.velrino.VPN.Service) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects a saved site; a certificate site gets its PKCS#12 and entry as enrollment stores them. */
    private Map<String, String> site(String auth, String user, boolean alwaysOn) {
        Map<String, String> site = new HashMap<>();
        site.put("name", "office");
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("auth", auth);
        site.put("user", user);
        site.put("cloud", "false");
        site.put("always_on", Boolean.toString(alwaysOn));
        if (auth.equals("c")) {
            // the key store's password is made from the device id and the stored salt
            File p12 = new File(host.app.getFilesDir(), "erin.p12");
            try {
                Files.copy(new File("stubs/keychain/keychain.p12").toPath(), p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            String salt = "0x1 0x2 0x3 0x4 0x5 0x6 0x7 0x8 0x9 0xa 0xb 0xc";
            // The key store's password is derived from the device id and the salt string. recode
            // re-encrypts the copied file from changeit to that password, and 0 is asserted as its
            // result.
            char[] pass = PasswordGenerator.generatePassword(Utils.getDeviceId(host.app), Utils.stringToBytes(salt), false);
            assertEquals(0, com.velrino.VPN.Certificate.recode(p12.getPath(), "changeit".toCharArray(), pass));
            Map<String, String> cert = Utils.getCertInfoFromFile(p12.getPath(), pass);
            // The certificate entry is stored with cert_pass_req false and the salt used above.
            cert.put("cert_pass_req", "false");
            cert.put("cert_pass_salt", salt);
            host.app.addCertificate(cert);
            site.put("authString", "Certificate");
            site.put("p12file", p12.getPath());
        }
        host.app.addSite(site);
        host.app.setSelectedSite(host.app.getSites().size() - 1);
        host.app.saveAll();
        ShadowVpnService.setPrepareResult(null); // the user has allowed the app's VPN
        return site;
    }

    private Intent started() {
        Intent sent = shadowOf(host.app).getNextStartedService();
        // Each recorded start must target the app's Service; the Intent is returned so start() can
        // deliver it.
        assertEquals(new ComponentName(host.app, Service.class), sent.getComponent());
        return sent;
    }

    /** What Android does with a startService Intent for the running Service. */
    private void start(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    private static long timers() {
        // Counts live threads whose names start with Timer-, the default name of java.util.Timer
        // threads, to show whether a start created a new timer.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int icon(View widget) {
        Drawable d = ((ImageView) widget.findViewById(R.id.widget_status_icon)).getDrawable();
        // Returns 0 when the view has no drawable, and otherwise the resource id it was created
        // from, to compare with R.drawable values.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void widgetsShowTheStateAndAClickConnectsAnAlwaysOnCertificateSiteThenDisconnects() {
        site("c", "", true);
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        View view = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(VpnWidgetProvider.class, R.layout.widget_wordpress));
        View small = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(VpnWidgetProviderSmall.class, R.layout.widget_wordpress_small));
        view.findViewById(R.id.widget_btn).performClick(); // onUpdate's button: a broadcast back to the provider
        ServiceHost.waitFor(() -> true, 0);
        start(started()); // each provider's onUpdate starts the Service
        start(started());
        assertEquals("office", text(view, R.id.widget_site_name));
        assertEquals("DISCONNECTED", text(view, R.id.widget_state));
        assertEquals(R.drawable.widget_disconnected, icon(view));

        // The provider's broadcast comes back as a start carrying VPNAction toggle.
        Intent toggle = started();
        assertEquals("toggle", toggle.getStringExtra("VPNAction"));
        // Robolectric hands the provider's explicit broadcast to the small provider too
        shadowOf(host.app).clearStartedServices();
        // Delivering the toggle connects the always-on certificate site.
        start(toggle);
        // the Service updates the widgets from its own thread: the big one first, then the small
        ServiceHost.waitFor(() -> icon(small) == R.drawable.widget_connected, 20000);
        // The small widget is updated last, so once it shows connected, the big widget's text and
        // icon can be read without another wait.
        assertEquals("CONNECTED", text(view, R.id.widget_state));
        assertEquals(R.drawable.widget_connected, icon(view));
        // The expiry row is visible only while connected and is GONE again after the disconnect
        // below.
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_expiry_row).getVisibility());
        assertTrue(text(view, R.id.widget_expiry_text).startsWith(host.app.getString(R.string.widget_expires)));

        small.findViewById(R.id.widget_btn).performClick(); // now the Service's own button
        // This button's start is recorded like the others and has to be delivered by hand.
        start(started());
        ServiceHost.waitFor(() -> icon(small) == R.drawable.widget_disconnected, 5000);
        assertEquals("DISCONNECTED", text(view, R.id.widget_state));
        assertEquals(View.GONE, view.findViewById(R.id.widget_expiry_row).getVisibility());
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());
    }

    @Test
    public void aToggleOpensMainHandlerWhenTheSiteNeedsTheUserAndCancelsAPendingChallenge() {
        Map<String, String> site = site("r", "bob", false);
        Intent toggle = new Intent(host.app, Service.class).putExtra("VPNAction", "toggle");
        start(new Intent(host.app, Service.class));
        start(toggle);
        // A challenge site needs the user, so the toggle opens MainHandler instead of connecting;
        // a start from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        Intent main = shadowOf(host.app).getNextStartedActivity();
        assertEquals(new ComponentName(host.app, MainHandler.class), main.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Sending the connect directly returns the challenge and leaves the connector CONNECTING
        // while the gateway waits for an answer.
        VpnServiceTest.Reply challenge = host.request(5, true, ServiceHost.vars(site));
        assertEquals("Enter the code shown on your token", challenge.data.getString("challenge"));
        assertEquals(ConnectionState.CONNECTING, host.connector.getStatus());
        // a user's tap comes once the library waits for the answer (a wake-up before that wait is lost)
        ServiceHost.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("chal_response_cb"))), 5000);
        start(toggle); // the gateway's wait for the answer ends and the connect fails
        // The second toggle makes the pending connect fail, and the connector goes back to
        // DISCONNECTED.
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 5000);
        assertTrue(host.request(9, true, null).ok); // the Service's request thread lives on
    }

    @Test
    public void receiverStartsTheServiceAndMainHandlerAfterBootAndForAnInstallReferrer() {
        // The referrer's space-separated pairs become the query of a cpcloudvpn URI joined by &,
        // so site=office host=gw.example gives ?site=office&host=gw.example.
        host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "site=office host=gw.example"));
        ServiceHost.waitFor(() -> true, 0);
        // Only checks that the Service was started; the Intent's extras are not inspected.
        started();
        Intent main = shadowOf(host.app).getNextStartedActivity();
        assertEquals(new ComponentName(host.app, MainHandler.class), main.getComponent());
        assertEquals("cpcloudvpn:///?site=office&host=gw.example", main.getDataString());

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceHost.waitFor(() -> true, 0);
        started();
        main = shadowOf(host.app).getNextStartedActivity();
        assertEquals(new ComponentName(host.app, MainHandler.class), main.getComponent());
        // After boot, MainHandler gets afterBoot true and exactly FLAG_ACTIVITY_NEW_TASK, with no
        // other flags.
        assertTrue(main.getBooleanExtra("afterBoot", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
    }

    @Test
    public void aStartRemindsOfAnAlwaysOnSiteAndTheForegroundCheckConnectsItWhileAnotherAppIsInFront() {
        site("c", "", true);
        // Timer threads before any start; the same count after two starts shows the Service reuses
        // one timer instead of adding one per start.
        long timers = timers();
        start(new Intent(host.app, Service.class)); // as the boot Receiver starts it
        start(new Intent(host.app, Service.class));
        assertEquals(timers, timers()); // one foreground check, however often the Service is started
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is notification id 0; its title, its text with the site name and its tap
        // target MainHandler are checked.
        Notification reminder = shadowOf(notifications).getNotification(0);
        assertNotNull(reminder);
        assertEquals(host.app.getString(R.string.notify_always_on_title), shadowOf(reminder).getContentTitle().toString());
        assertEquals(String.format(host.app.getString(R.string.notify_always_on_text), "office"), shadowOf(reminder).getContentText().toString());
        assertEquals(new ComponentName(host.app, MainHandler.class), shadowOf(reminder.contentIntent).getSavedIntent().getComponent());

        // ForegroundAppTask runs every 3 s: it connects once a network is up and another app is in front
        ActivityManager.RunningTaskInfo browser = new ActivityManager.RunningTaskInfo();
        // A task list whose top activity belongs to another app's package is what the foreground
        // check looks for.
        browser.topActivity = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(browser));
        // The connectivity broadcast reports a network, so with both conditions met the check
        // connects the always-on site.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.CONNECTED, 20000);
        // Once the site is connected the reminder is removed, leaving no notifications.
        ServiceHost.waitFor(() -> shadowOf(notifications).size() == 0, 5000);
    }
}
