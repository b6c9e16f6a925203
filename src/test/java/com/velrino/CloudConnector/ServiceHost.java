package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's VPN Service as Android runs it: bound by the application's own CloudConnector (made in
 * ApplicationManager.onCreate; robolectric.bindRealServices, set in pom.xml, has Robolectric
 * create the Service from the manifest and hand its onBind binder to the connection). waitFor
 * idles the main looper, where replies arrive, while the Service's own threads (cccDoer,
 * cccThread, cmThread, the resolver) work.
 */
final class ServiceHost {
    /**
     * On a device the app's connector lives as long as the app. Tests make one app per test in
     * the same JVM: an earlier test's connector, once collected, would clear the shared
     * CloudConnector.serviceMessenger in its finalize, unbinding the current one. Kept here.
     */
    private static final List<CloudConnector> LIVE = new ArrayList<>();

    final ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
    final CloudConnector connector = app.getConnector();

    /** Waits until the connector is bound and the debug level it sends at binding is answered. */
    ServiceHost() {
        LIVE.add(connector);
        // The shared messenger may still be the previous test's: wait for this connector's own
        // onServiceConnected (its status leaves STARTING_UP) and the answer to its request 13.
        waitFor(() -> connector.getStatus() != ConnectionState.STARTING_UP && connector.pendingReply == null, 20000);
    }

    /** Idles the main looper until done holds; fails after timeoutMs. */
    static void waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends one request as the app's screens do and waits for the Service's answer. */
    VpnServiceTest.Reply request(int what, boolean sync, Bundle vars) {
        VpnServiceTest.Reply r = new VpnServiceTest.Reply();
        assertTrue(connector.requestSync(r, 1, what, sync, vars));
        waitFor(() -> r.done, 20000);
        return r;
    }

    /** VERIFY (6) of the stand-in gateway at localhost:443, as the site screens ask it before saving a site. */
    Bundle verify() {
        Bundle vars = new Bundle();
        vars.putString("host", "localhost");
        vars.putString("port", "443");
        VpnServiceTest.Reply r = request(6, true, vars);
        assertEquals(r.error, 6, r.action);
        assertTrue(r.ok);
        return r.data;
    }

    /** Adds and selects a site for the stand-in gateway at localhost:443, saved as the app saves it. */
    Map<String, String> site(String auth, String user) {
        Map<String, String> site = new HashMap<>();
        site.put("name", "office");
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("auth", auth);
        site.put("user", user);
        site.put("cloud", "false");
        app.setSelectedSite(app.addSite(site));
        app.saveAll();
        return site;
    }

    /** The site's keys that ConnectingTaskActivity sends, those the site holds. */
    static Bundle vars(Map<String, String> site) {
        Bundle vars = new Bundle();
        for (String key : CloudActivity.siteKeys)
            if (site.get(key) != null) vars.putString(key, site.get(key));
        return vars;
    }

    /** Connects the site (CONNECT, 5) with the keys ConnectingTaskActivity sends and waits for CONNECTED. */
    void connect(Map<String, String> site, String password) {
        Bundle vars = vars(site);
        if (password != null) vars.putCharArray("password", password.toCharArray());
        connect(vars);
    }

    void connect(Bundle vars) {
        VpnServiceTest.Reply r = request(5, true, vars);
        assertEquals(r.error, 5, r.action);
        assertTrue(r.ok);
        waitFor(() -> connector.getStatus() == ConnectionState.CONNECTED, 20000);
    }

    /** Selects a password site for the stand-in gateway's user alice and connects it. */
    void connectAlice() {
        connect(site("p", "alice"), "alice-pass");
    }
}
