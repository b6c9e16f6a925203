package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A KeyChain certificate (auth "t") logs in; in its own JVM, as the library's state is per process. */
@RunWith(RobolectricTestRunner.class)
public class KeyChainLoginTest {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void keyChainCertificateLogsIn() {
        Map<String, String> site = new HashMap<>();
        site.put("name", "office");
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("auth", "t");
        site.put("user", "erin");
        site.put("p12file", "erin");
        site.put("cloud", "false");
        host.app.addSite(site);
        host.app.setSelectedSite(0);
        host.app.saveAll();
        Bundle b = new Bundle();
        for (String key : CloudActivity.siteKeys)
            if (site.get(key) != null) b.putString(key, site.get(key));
        VpnServiceTest.Reply r = host.request(5, true, b);
        assertEquals(r.error, 5, r.action);
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.CONNECTED, 20000);
    }
}
