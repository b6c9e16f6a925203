/*
 * Checks under Robolectric that a site, a certificate, the selected site index and a later
 * certificate update survive a restart. saveAll writes them to the "Nemo" preferences, and a
 * second onCreate on the same application object must read them back. The site's "cloud" flag and
 * user are checked through hasCloudSite and getCloudUser, and the certificate is found again by
 * its p12file path.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    /**
     * Builds a certificate-auth site whose p12file equals the path of the certificate the test
     * adds; only the name and the cloud flag vary.
     */
    private static Map<String, String> site(String name, String cloud) {
        Map<String, String> site = new HashMap<>();
        site.put("name", name);
        site.put("host", "localhost");
        site.put("user", "alice");
        site.put("auth", "c");
        site.put("p12file", "/data/certs/alice.p12");
        site.put("cloud", cloud);
        return site;
    }

    @Test
    public void sitesAndCertificatesAreSavedInNemoAndLoadedAtTheNextStart() throws Exception {
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        app.addSite(site("office", "true"));
        Map<String, String> cert = new HashMap<>();
        cert.put("type", "pkcs#12");
        cert.put("p12file", "/data/certs/alice.p12");
        cert.put("issuer", "Example CA");
        cert.put("serial", "1f");
        cert.put("not_after", "1000");
        app.addCertificate(cert);
        app.setSelectedSite(0);

        // a renewal hands over the details under a path built anew, not the stored String object
        Map<String, String> renewed = new HashMap<>(cert);
        renewed.put("not_after", "2000");
        // If updateCertificate matched paths by reference, the stored not_after would stay "1000"
        // and the final assertion would fail.
        app.updateCertificate(new String("/data/certs/alice.p12"), renewed);
        app.saveAll();

        SharedPreferences prefs = app.getSharedPreferences("Nemo", Context.MODE_PRIVATE);
        // The preferences hold one JSON string under "siteInfo", whose "sites" array lists the
        // saved sites in order.
        JSONObject saved = new JSONObject(prefs.getString("siteInfo", null));
        assertEquals("office", saved.getJSONArray("sites").getJSONObject(0).getString("name"));

        app.onCreate(); // the next start reads everything back from the preferences
        assertEquals(0, app.getSelectedSite());
        assertEquals("office", app.getSite(0).get("name"));
        assertTrue(app.hasCloudSite());
        assertEquals("alice", app.getCloudUser());
        int index = app.findCertIndex("/data/certs/alice.p12");
        assertEquals(0, index);
        assertEquals("2000", app.getCertificate(index).get("not_after"));
    }
}
