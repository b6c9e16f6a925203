/*
 * Exercises the VPN Service end to end through ServiceHost. It covers password, challenge and
 * certificate connects, status counters, disconnect, the session expiry alarm and OS revocation,
 * gateway verify, certificate enrollment and renewal, and prompts for a changed gateway
 * certificate or a weak certificate password. Each request goes out as an action code plus a
 * Bundle, and its answer lands in a Reply as either a result or an error text. The site helpers
 * save and select the site in the application before building the connect bundle, so the Service
 * finds the same site the screens would store.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.velrino.VPN.Certificate;
import com.velrino.stubs.ShadowVpnBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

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

    /**
     * Created along with each test instance, so every test gets its own host, app and connector.
     */
    private final ServiceHost host = new ServiceHost();

    /** A site as the site screens save it, selected, and the connect bundle ConnectingTaskActivity sends for it. */
    private Bundle site(String auth, String user, String p12file, String secretKey, String secret) {
        return site(auth, user, p12file, secretKey, secret, new HashMap<>());
    }

    /**
     * The caller's map is filled in place, so a test can pass cloud and fingerprint entries and
     * reuse the map later; putIfAbsent keeps any cloud value already given.
     */
    private Bundle site(String auth, String user, String p12file, String secretKey, String secret, Map<String, String> site) {
        site.put("name", "office");
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("auth", auth);
        site.put("user", user);
        site.putIfAbsent("cloud", "false");
        if (p12file != null) site.put("p12file", p12file);
        host.app.addSite(site);
        // The new site is the last one, so index size-1 selects it, and saveAll stores it before
        // the Service reads it.
        host.app.setSelectedSite(host.app.getSites().size() - 1);
        host.app.saveAll();
        Bundle b = ServiceHost.vars(site);
        b.putString("osname", "Android");
        b.putString("clname", "Cloud Connector");
        // The secret goes in as a char array under the key its auth type uses (password for p,
        // p12pass for c); a null key leaves it out, as for the challenge site.
        if (secretKey != null) b.putCharArray(secretKey, secret.toCharArray());
        return b;
    }

    @Test
    public void passwordConnectReachesConnectedAndAWrongPasswordComesBackWithTheGatewaysText() {
        // bob-pass is not alice's password, so the gateway's error text comes back verbatim and
        // the connector stays disconnected.
        Reply wrong = host.request(5, true, site("p", "alice", null, "password", "bob-pass"));
        assertEquals("Authentication failed: wrong user name or password", wrong.error);
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());

        host.connect(site("p", "alice", null, "password", "alice-pass"));
        // The expiration is a Unix time in seconds, so it is compared with the current
        // milliseconds divided by 1000.
        assertTrue(host.connector.getExpiration() > System.currentTimeMillis() / 1000);
        // The last Builder shadow records the interface the Service built: its address, routes,
        // DNS servers and MTU.
        ShadowVpnBuilder vif = ShadowVpnBuilder.last;
        assertEquals(Arrays.asList("10.9.0.2/32"), vif.addresses);
        assertEquals(Arrays.asList("10.0.0.0/8", "192.168.100.0/24"), vif.routes);
        assertEquals(Arrays.asList("10.9.0.53", "10.9.0.54"), vif.dnsServers);
        assertEquals(1400, vif.mtu);
    }

    @Test
    public void aChallengeDuringConnectIsAnsweredAndACancelWhileItWaitsEndsTheConnect() {
        // Auth r with no secret makes the gateway answer the connect with action 12 and a
        // challenge text instead of connecting.
        Bundle vars = site("r", "bob", null, null, null);
        Reply challenge = host.request(5, true, vars);
        assertEquals(12, challenge.action);
        assertEquals("Enter the code shown on your token", challenge.data.getString("challenge"));
        // Request 11, sent while the challenge waits, ends the connect and is itself acknowledged
        // as ok.
        Reply cancelled = host.request(11, false, null);
        assertEquals(11, cancelled.action);
        assertTrue(cancelled.ok);
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());

        // The same vars start a second attempt, which shows that the cancel left the Service able
        // to connect again.
        challenge = host.request(5, true, vars);
        assertEquals(12, challenge.action);
        Bundle answer = new Bundle();
        answer.putCharArray("response", "246810".toCharArray());
        // The answer's reply carries the connect's own action 5; the error text is the assertion
        // message, so a failure shows the gateway's reason.
        Reply connected = host.request(12, false, answer);
        assertEquals(connected.error, 5, connected.action);
        assertTrue(connected.ok);
        // The reply can arrive before the state changes, so the state is polled.
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.CONNECTED, 20000);
    }

    @Test
    public void statusGivesTheSessionFiguresAndDisconnectEndsTheSession() throws Exception {
        host.connect(site("p", "alice", null, "password", "alice-pass"));
        // one IPv4 packet (20-byte header, total length 28) sent by an app through the interface
        byte[] packet = new byte[28];
        // 0x45 means IP version 4 with a five-word (20-byte) header; byte 3 is the low byte of the
        // total length 28, so the packet is the header plus 8 zero bytes.
        packet[0] = 0x45;
        packet[3] = 28;
        // Writing to the peer end of the interface's descriptor makes the packet arrive as
        // outgoing app traffic.
        try (FileOutputStream out = new FileOutputStream(ShadowVpnBuilder.last.peer.getFileDescriptor())) {
            out.write(packet);
        }
        // The counters update asynchronously, so status is polled until one outgoing packet has
        // been counted.
        ServiceHost.waitFor(() -> host.request(9, false, null).data.getLong("pkts_out") == 1, 20000);
        Bundle status = host.request(9, false, null).data;
        assertEquals(28, status.getLong("bytes_out"));
        assertEquals(0x0A090002L, status.getLong("om_addr"));
        assertEquals(host.connector.getExpiration(), status.getLong("expiration"));
        assertTrue(status.getLong("session_start") > 0);
        assertEquals(ServiceStateId.CONNECTED.ordinal(), status.getInt("status"));

        Reply disconnected = host.request(10, false, null);
        assertEquals(10, disconnected.action);
        assertTrue(disconnected.ok);
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 20000);
        // After the disconnect the status reply reports an expiration of 0.
        assertEquals(0, host.request(9, false, null).data.getLong("expiration"));
    }

    private static X509Certificate pem(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** SHA-256 of the gateway's certificate, as gateways show it. */
    private static String verifyFingerprint() {
        try {
            StringBuilder fp = new StringBuilder();
            // Uses the same format as SiteCreateActivityTest.fingerprint: uppercase hex pairs
            // separated by colons with no leading colon. A failure is rethrown as an
            // AssertionError so callers need no throws clause.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pem("stubs/nemo/gateway-cert.pem").getEncoded()))
                fp.append(String.format(fp.length() == 0 ? "%02X" : ":%02X", b));
            return fp.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void verifyGivesTheGatewaysFingerprintNameAndTrustedChain() throws Exception {
        Bundle gw = host.verify();
        assertEquals(verifyFingerprint(), gw.getString("fingerprint"));
        assertEquals("localhost", gw.getString("cn"));
        assertEquals("true", gw.getString("trusted"));
        assertEquals("true", gw.getString("matched"));
        // The cacert text splits on newlines into exactly two lines.
        assertEquals(2, gw.getString("cacert").split("\n").length);
    }

    /**
     * Builds an enrollment or renewal request from the gateway identity of a fresh verify, the
     * target p12 path and its password; regkey is left out when null, as for renewal.
     */
    private Reply newCert(int what, String regkey, File p12, String pass) {
        Bundle gw = host.verify();
        Bundle vars = new Bundle();
        if (regkey != null) vars.putCharArray("regkey", regkey.toCharArray());
        vars.putString("host", "localhost");
        vars.putString("port", "443");
        for (String key : new String[] { "fingerprint", "cn", "cacert" }) vars.putString(key, gw.getString(key));
        vars.putString("cloud", "false");
        vars.putString("p12file", p12.getPath());
        vars.putCharArray("p12pass", pass.toCharArray());
        vars.putString("osname", "Android");
        return host.request(what, true, vars);
    }

    @Test
    public void enrollWritesACertificateThatInitReadsAndThatLogsIn() {
        File p12 = new File(host.app.getFilesDir(), "carol.p12");
        // A rejected key must fail before anything is written, so no p12 file may exist
        // afterwards.
        assertEquals("Enrollment failed: invalid registration key", newCert(7, "9999-0000-1111", p12, "carol-pass").error);
        assertFalse(p12.exists());
        Reply issued = newCert(7, "1234-5678-9012", p12, "carol-pass");
        assertEquals(issued.error, 7, issued.action);
        assertTrue(issued.data.getString("subject").contains("CN=carol"));
        // The written PKCS#12 is read back with the same password; its user comes from CN=carol
        // and its issuer names the gateway's CA.
        Certificate cert = new Certificate(p12.getPath(), "carol-pass".toCharArray());
        assertEquals("carol", cert.user);
        assertTrue(cert.issuer.contains("Stand-in Gateway CA"));
        // A connect with the new certificate shows the gateway accepts what it issued.
        host.connect(site("c", "carol", p12.getPath(), "p12pass", "carol-pass"));
    }

    @Test
    public void renewReissuesTheCertificateUnderTheSameName() {
        File p12 = new File(host.app.getFilesDir(), "dave.p12");
        assertTrue(newCert(7, "2222-3333-4444", p12, "dave-pass").ok);
        Certificate before = new Certificate(p12.getPath(), "dave-pass".toCharArray());
        Reply renewed = newCert(8, null, p12, "dave-pass");
        assertEquals(renewed.error, 8, renewed.action);
        Certificate after = new Certificate(p12.getPath(), "dave-pass".toCharArray());
        assertEquals("dave", after.user);
        // Renewal keeps the user name but must issue a new certificate, which the changed serial
        // number shows.
        assertFalse(before.serial_number.equals(after.serial_number));
        // A wrong p12 password makes the renewal fail with the gateway's text.
        assertEquals("Renewal failed: wrong certificate password", newCert(8, null, p12, "other").error);
    }

    private void network(int type) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(change);
    }

    @Test
    public void theSessionExpiryAlarmEndsTheSession() throws Exception {
        host.connect(site("p", "alice", null, "password", "alice-pass"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires at the session expiry; getExpiration is in seconds and the trigger time
        // in milliseconds, hence the factor of 1000.
        assertEquals(host.connector.getExpiration() * 1000, alarm.getTriggerAtMs());
        // Sends the alarm's PendingIntent the way Android would when the trigger time comes.
        alarm.operation.send();
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 20000);
        // Waits until a status request succeeds before reading its expiration.
        ServiceHost.waitFor(() -> host.request(9, false, null).ok, 20000);
        assertEquals(0, host.request(9, false, null).data.getLong("expiration"));
    }

    @Test
    public void theOsRevokingTheVpnTellsTheClient() throws Exception {
        host.connect(site("p", "alice", null, "password", "alice-pass"));
        boolean[] told = { false };
        // The flag is an array slot because a lambda can only capture effectively final locals.
        host.connector.setOsDisconnectListener(() -> told[0] = true);
        IBinder[] revoke = { null };
        // Binding with the android.net.VpnService action makes VpnService return the binder it
        // gives the system, not the app's own binder.
        host.app.bindService(new Intent("android.net.VpnService").setClass(host.app, Service.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { revoke[0] = binder; }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        ServiceHost.waitFor(() -> revoke[0] != null, 20000);
        // VpnService's system binder treats LAST_CALL_TRANSACTION as revocation and calls
        // onRevoke; transact returns true when the call was handled.
        assertTrue(revoke[0].transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0));
        ServiceHost.waitFor(() -> told[0], 20000);
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());
    }

    @Test
    public void aChangedGatewayCertificateIsShownAndItsNewCredentialsAccepted() {
        Map<String, String> cloud = new HashMap<>();
        cloud.put("cloud", "true");
        // The saved fingerprint 00:11:22 cannot match the gateway's, so the cloud site's connect
        // is answered with action 20 carrying the gateway's real CN and fingerprint.
        cloud.put("fingerprint", "00:11:22");
        Reply changed = host.request(5, true, site("p", "alice", null, "password", "alice-pass", cloud));
        assertEquals(changed.error, 20, changed.action);
        assertEquals("localhost", changed.data.getString("cn"));
        assertEquals(verifyFingerprint(), changed.data.getString("fingerprint"));

        // Sending the changed data back with action 21 accepts it; the site is then saved with the
        // new fingerprint and connects.
        Reply accepted = host.request(21, false, changed.data);
        assertTrue(accepted.ok);
        cloud.put("fingerprint", changed.data.getString("fingerprint"));
        host.connect(site("p", "alice", null, "password", "alice-pass", cloud));
    }

    @Test
    public void aCertificatePasswordWeakerThanTheGatewaysPolicyIsPutToTheUser() throws Exception {
        // a gateway that asks for certificate passwords of 8 or more characters with 2 symbols
        File gw = new File(host.app.getFilesDir(), "gateway.txt");
        // Writes a copy of the gateway config with the policy line changed from 0 0 8 2 to 1 1 8
        // 2. The cert, key, ca-cert and ca-key paths are prefixed with the absolute stubs/nemo
        // path, so they still point at those files when the copy is read from the app's files
        // directory.
        Files.write(gw.toPath(), new String(Files.readAllBytes(Paths.get("stubs/nemo/gateway.txt")))
                .replace("policy 0 0 8 2", "policy 1 1 8 2")
                .replaceAll("(?m)^(cert|key|ca-cert|ca-key) ", "$1 " + new File("stubs/nemo").getAbsolutePath() + "/").getBytes());
        // putenv is reached by reflection and points NEMO_GATEWAY at the copy.
        Method putenv = com.velrino.VPN.Service.class.getDeclaredMethod("putenv", String.class);
        putenv.setAccessible(true);
        Service any = Robolectric.buildService(Service.class).get();
        putenv.invoke(any, "NEMO_GATEWAY=" + gw);
        try {
            policyIsPutToTheUser();
        } finally {
            // Cleared in finally, so later tests do not run against the stricter config even if an
            // assertion above fails.
            putenv.invoke(any, "NEMO_GATEWAY=");
        }
    }

    private void policyIsPutToTheUser() {
        File p12 = new File(host.app.getFilesDir(), "carol.p12");
        assertTrue(newCert(7, "1234-5678-9012", p12, "carol-pass").ok);
        Map<String, String> cert = new HashMap<>();
        cert.put("type", "pkcs#12");
        cert.put("p12file", p12.getPath());
        // The certificate is registered with cert_pass_req set to true before the connect.
        cert.put("cert_pass_req", "true");
        host.app.addCertificate(cert);
        Reply asked = host.request(5, true, site("c", "carol", p12.getPath(), "p12pass", "carol-pass"));
        // carol-pass has 10 characters but only one symbol, the hyphen, against the 2 the policy
        // asks for, so the connect stops with action 19 and the verdict STRONGER_PASSWORD.
        assertEquals(asked.error, 19, asked.action);
        assertEquals(PasswordPolicy.STRONGER_PASSWORD.ordinal(), asked.data.getInt("password_policy"));
        Bundle answer = new Bundle();
        // Answering with continue false ends the connect with a cancel error.
        answer.putBoolean("continue", false);
        assertEquals("Connection cancelled: the certificate password policy was not met", host.request(19, false, answer).error);

        // A new connect asks again; answering with continue true lets it finish with action 5.
        assertEquals(19, host.request(5, true, site("c", "carol", p12.getPath(), "p12pass", "carol-pass")).action);
        answer.putBoolean("continue", true);
        Reply connected = host.request(19, false, answer);
        assertEquals(connected.error, 5, connected.action);
    }
}
