/*
 * Drives the site creation screen under Robolectric through three ways in: fields typed by hand, a
 * configuration URI passed in the Intent, and a scanned code returned as an activity result. A new
 * ServiceHost is created before each test. The helpers fill the fields and click connect, then
 * wait for the verify reply to clear the screen's progress dialog. They check each activity
 * started for a result by its class and request code, and receiveResult feeds results back to move
 * the flow on. savedAndSelected checks the shared end state, one site stored, selected and
 * MainHandler opened, while refused checks the latest error dialog.
 */
package com.velrino.CloudConnector;

import static com.velrino.CloudConnector.SiteListActivityTest.addSites;
import static com.velrino.CloudConnector.SiteListActivityTest.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SiteCreateActivityTest {

    /** The stand-in gateway's fingerprint as the service reports it. */
    static String fingerprint() throws Exception {
        // Reads the PEM certificate and takes its DER encoding, so the digest below covers the
        // certificate's bytes rather than the PEM text.
        byte[] der = CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("stubs/nemo/gateway-cert.pem")).getEncoded();
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
            // Each byte becomes two uppercase hex digits, joined by colons with no leading colon;
            // bytes 0xAB and 0x01 give AB:01.
            fp.append(fp.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return fp.toString();
    }

    @Before
    public void host() {
        new ServiceHost();
    }

    private static SiteCreateActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist once this returns.
        return Robolectric.buildActivity(SiteCreateActivity.class, intent).setup().get();
    }

    private static Intent createIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), SiteCreateActivity.class);
    }

    private static void connect(SiteCreateActivity a, String host, String name, String regkey) {
        ((EditText) a.findViewById(R.id.cloudHostField)).setText(host);
        ((EditText) a.findViewById(R.id.cloudNameField)).setText(name);
        ((EditText) a.findViewById(R.id.cloudRegkeyField)).setText(regkey);
        // Typed text alone does nothing; the click starts validation and, for valid input, the
        // verify request.
        a.findViewById(R.id.cloudConnectBn).performClick();
    }

    /** Waits for the verify reply: it closes the progress dialog. */
    private static void awaitVerify(SiteCreateActivity a) {
        // Fails at once if the click opened no progress dialog, because waiting for a null dialog
        // would then pass without any verify having run.
        assertNotNull(a.dialog);
        ServiceHost.waitFor(() -> a.dialog == null, 10000);
    }

    private static ShadowActivity.IntentForResult next(SiteCreateActivity a, Class<?> cls, int request) {
        // Takes the next started-for-result activity off the shadow's queue, so successive calls
        // each consume one start and see later ones in order.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        assertEquals(request, r.requestCode);
        return r;
    }

    /** The site is saved and selected, and the main screen opened. */
    private static Map savedAndSelected(SiteCreateActivity a, String name) {
        // The activity must be finishing with RESULT_OK, having started MainHandler as its last
        // plain start.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainHandler.class.getName(), main.getComponent().getClassName());
        // Tests that use this start from an empty list, so exactly one site at index 0, selected,
        // rules out a duplicate save.
        assertEquals(1, app().getSiteCount());
        assertEquals(0, app().getSelectedSite());
        Map site = app().getSite(0);
        assertEquals(name, site.get("name"));
        // Checks persistence as well as memory: the name must appear in the siteInfo string stored
        // in the Nemo preferences.
        assertTrue(app().getSharedPreferences("Nemo", 0).getString("siteInfo", "").contains(name));
        return site;
    }

    @Test
    public void byHandAnUnmatchedGatewayIsTrustedByTheUserAndACertificateEnrolledWithTheKey() throws Exception {
        SiteCreateActivity a = open(createIntent());
        // ::1 reaches the gateway but does not match its name (the URI test below is refused with
        // failUrlMatch for it), so the user is asked to trust the shown CN and fingerprint.
        connect(a, "::1", "R&D office", "1234-5678-9012");
        awaitVerify(a);
        AlertDialog trust = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("localhost\n" + fingerprint(), shadowOf(trust).getMessage().toString());
        // Accepting trust is what moves the flow to enrollment; idling the main looper lets the
        // click's posted work run before the started activity is read.
        trust.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Enrollment uses request code 2 and receives the typed registration key unchanged.
        ShadowActivity.IntentForResult enroll = next(a, EnrollActivity.class, 2);
        assertEquals("1234-5678-9012", enroll.intent.getStringExtra("regkey"));
        Map<String, String> cert = new HashMap<>();
        cert.put("p12file", "/data/certs/carol.p12");
        // The certificate is stored before the result arrives because the result carries only
        // certPos 0, which the activity resolves against the app's certificate list.
        app().addCertificate(cert);
        shadowOf(a).receiveResult(enroll.intent, Activity.RESULT_OK, new Intent()
                .putExtra("certuser", "carol").putExtra("certnotafter", "2027").putExtra("certPos", 0));

        // The saved site merges every source: cloud and auth c from this path, the user from the
        // enrollment result, p12file from the stored certificate, and the fingerprint and CN from
        // verify.
        Map site = savedAndSelected(a, "R&D office");
        assertEquals("true", site.get("cloud"));
        assertEquals("c", site.get("auth"));
        assertEquals("carol", site.get("user"));
        assertEquals("/data/certs/carol.p12", site.get("p12file"));
        assertEquals(fingerprint(), site.get("fingerprint"));
        assertEquals("localhost", site.get("cn"));
    }

    @Test
    public void aConfigurationUriFromAnotherAppCreatesTheSite() throws Exception {
        // The url parameter is percent-encoded so that its own ?, & and = survive the outer query;
        // it must be saved decoded. auth arrives as display text and is saved as the code p.
        Intent intent = createIntent().putExtra("siteCreationURI",
                "cpcloudvpn:/?host=localhost&name=lab&user=alice&auth=Username+and+Password&fingerprint=" + fingerprint()
                + "&url=https%3A%2F%2Fportal.example%2Flogin%3Fa%3D1%26b%3D2");
        SiteCreateActivity a = open(intent);
        // No click is needed, because a URI whose fingerprint matches the gateway runs to
        // completion and finishes the activity by itself.
        ServiceHost.waitFor(a::isFinishing, 10000);
        Map site = savedAndSelected(a, "lab");
        assertEquals("p", site.get("auth"));
        assertEquals("alice", site.get("user"));
        // Port and tunnel type were absent from the URI, so 443 and kmp are values the activity
        // fills in.
        assertEquals("443", site.get("port"));
        assertEquals("kmp", site.get("tuntype"));
        assertEquals("https://portal.example/login?a=1&b=2", site.get("url"));
    }

    @Test
    public void aVerifyErrorClosedWithOkLeavesTheNextVerifyItsProgress() {
        SiteCreateActivity a = open(createIntent());
        connect(a, "127.0.0.2", "lab", "1234-5678-9012"); // no gateway answers there
        Dialog progress = a.dialog;
        // Waits for a dialog other than the captured progress one, which is the error dialog.
        ServiceHost.waitFor(() -> a.dialog != null && a.dialog != progress, 10000);
        ((AlertDialog) a.dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        connect(a, "localhost", "lab", "1234-5678-9012");
        // The second connect must show a progress dialog again; closing the error with OK must not
        // leave the screen without one.
        assertTrue(a.dialog.isShowing());
        awaitVerify(a);
    }

    @Test
    public void aScannedCodeCreatesTheSiteWithTheChosenMethodAndCertificate() throws Exception {
        // Adds one camera to Robolectric's camera list before the activity is built, ahead of the
        // scan menu action below.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SiteCreateActivity a = open(createIntent());
        assertTrue(shadowOf(a).clickMenuItem(R.id.sitecreatescanaction));
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // The scan is started by intent action with request code 3.
        assertEquals("com.google.zxing.client.android.CP_QR_SCAN", scan.intent.getAction());
        assertEquals(3, scan.requestCode);
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "host=localhost&name=lab&fingerprint=" + fingerprint()));
        awaitVerify(a);

        ShadowActivity.IntentForResult select = next(a, SelectAuthMethodActivity.class, 1);
        SelectAuthMethodActivity s = Robolectric.buildActivity(SelectAuthMethodActivity.class, select.intent).setup().get();
        // The first item is picked in a real SelectAuthMethodActivity and that screen's own result
        // intent is forwarded, so the extras are the ones it actually sets.
        shadowOf(s.getListView()).performItemClick(0);
        shadowOf(a).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());

        ShadowActivity.IntentForResult list = next(a, CertificateListActivity.class, 4);
        Map<String, String> cert = new HashMap<>();
        cert.put("type", "pkcs#12");
        cert.put("p12file", "/data/certs/alice.p12");
        cert.put("certuser", "alice");
        app().addCertificate(cert);
        // certPos 0 names the certificate added just above, and its certuser becomes the site's
        // user.
        shadowOf(a).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("certPos", 0));

        Map site = savedAndSelected(a, "lab");
        assertEquals("c", site.get("auth"));
        assertEquals("Certificate", site.get("authString"));
        assertEquals("alice", site.get("user"));
        assertEquals("/data/certs/alice.p12", site.get("p12file"));
    }

    /**
     * After OK dismisses the error, the connect button must be enabled again and no activity may
     * have been started.
     */
    private static void refused(SiteCreateActivity a, int message) {
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(message), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(error.isShowing());
        assertTrue(a.findViewById(R.id.cloudConnectBn).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void anEmptyHostADuplicateNameAndASecondCloudSiteAreRefused() {
        // Adds one existing site named office, so office is a duplicate name below.
        addSites("office");
        SiteCreateActivity a = open(createIntent());
        // An empty host is caught before any request; the error text shows in the inline field,
        // not in a dialog.
        connect(a, "", "lab", "1234-5678-9012");
        assertEquals(a.getString(R.string.InvalidCloudHost),
                ((TextView) a.findViewById(R.id.cloudSiteCreateErrorField)).getText().toString());
        assertTrue(a.findViewById(R.id.cloudConnectBn).isEnabled());

        connect(a, "localhost", "office", "1234-5678-9012");
        refused(a, R.string.NameAlreadyExists);

        // Once the existing site is marked cloud, any new cloud site would be a second one and is
        // refused even under a fresh name.
        app().getSite(0).put("cloud", "true");
        connect(a, "localhost", "lab", "1234-5678-9012");
        refused(a, R.string.no2CloudSites);
        assertEquals(1, app().getSiteCount());
        // The refused attempts add no site and leave no dialog open.
        assertNull(a.dialog);
    }

    /** A configuration from another app is never taken on the user's word: a wrong fingerprint or a
     *  gateway whose name doesn't match ends in an error. */
    @Test
    public void aConfigurationUriIsRefusedWhenTheGatewayDoesNotMatchIt() throws Exception {
        // Case one pairs the matching host with a fingerprint that cannot match. Case two pairs
        // the right fingerprint with ::1, whose name does not match. Each index goes with the
        // message at the same index in messages.
        String[][] cases = {{"localhost", "00:11"}, {"::1", fingerprint()}};
        int[] messages = {R.string.fingerprint_doesnt_match, R.string.failUrlMatch};
        for (int i = 0; i < cases.length; i++) {
            SiteCreateActivity a = open(createIntent().putExtra("siteCreationURI",
                    "cpcloudvpn:/?host=" + cases[i][0] + "&name=lab&fingerprint=" + cases[i][1]));
            // The dialog becomes null once verify has replied, and only then is the error dialog
            // read.
            ServiceHost.waitFor(() -> a.dialog == null, 10000);
            refused(a, messages[i]);
            assertEquals(0, app().getSiteCount());
        }
    }
}
