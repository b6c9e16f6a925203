package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.velrino.stubs.ShadowVpnBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {

    /** What the Service answered to one request. */
    static final class Reply implements ServiceResponseListener {
        boolean done, ok;
        int action;
        Bundle data;
        String error;

        public void onResult(int id, int action, boolean ok, Bundle data) {
            this.action = action;
            this.ok = ok;
            this.data = data;
            done = true;
        }

        public void onNotify(int action, String error, String code) {
            this.error = error;
            done = true;
        }
    }

    private final ServiceHost host = new ServiceHost();

    /** A site as the site screens save it, selected, and the connect bundle ConnectingTaskActivity sends for it. */
    private Bundle site(String auth, String user, String p12file, String secretKey, String secret) {
        Map<String, String> site = new HashMap<>();
        site.put("name", "office");
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("auth", auth);
        site.put("user", user);
        site.put("cloud", "false");
        if (p12file != null) site.put("p12file", p12file);
        host.app.addSite(site);
        host.app.setSelectedSite(host.app.getSites().size() - 1);
        host.app.saveAll();
        Bundle b = new Bundle();
        for (String key : CloudActivity.siteKeys)
            if (site.get(key) != null) b.putString(key, site.get(key));
        b.putString("osname", "Android");
        b.putString("clname", "Cloud Connector");
        if (secretKey != null) b.putCharArray(secretKey, secret.toCharArray());
        return b;
    }

    private Reply request(int what, boolean sync, Bundle vars) {
        Reply r = new Reply();
        assertTrue(host.connector.requestSync(r, 1, what, sync, vars));
        ServiceHost.waitFor(() -> r.done, 20000);
        return r;
    }

    private void connect(Bundle vars) {
        Reply r = request(5, true, vars);
        assertEquals(r.error, 5, r.action);
        assertTrue(r.ok);
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.CONNECTED, 5000);
    }

    @Test
    public void passwordConnectReachesConnectedAndAWrongPasswordComesBackWithTheGatewaysText() {
        Reply wrong = request(5, true, site("p", "alice", null, "password", "bob-pass"));
        assertEquals("Authentication failed: wrong user name or password", wrong.error);
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());

        connect(site("p", "alice", null, "password", "alice-pass"));
        assertTrue(host.connector.getExpiration() > System.currentTimeMillis() / 1000);
        ShadowVpnBuilder vif = ShadowVpnBuilder.last;
        assertEquals(Arrays.asList("10.9.0.2/32"), vif.addresses);
        assertEquals(Arrays.asList("10.0.0.0/8", "192.168.100.0/24"), vif.routes);
        assertEquals(Arrays.asList("10.9.0.53", "10.9.0.54"), vif.dnsServers);
        assertEquals(1400, vif.mtu);
    }
}
