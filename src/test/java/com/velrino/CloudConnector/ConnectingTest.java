package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectingTest {
    private final ServiceHost host = new ServiceHost();
    private ActivityController<MainHandler> main;
    private Intent started;

    /** A site as the site screens save it, selected. */
    private Map<String, String> site(String authString, String auth, String user) {
        Map<String, String> site = new HashMap<>();
        site.put("name", "office");
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("authString", authString);
        site.put("auth", auth);
        site.put("user", user);
        site.put("cloud", "false");
        host.app.setSelectedSite(host.app.addSite(site));
        return site;
    }

    /** MainHandler as the launcher starts it, showing the selected site's view. */
    private MainHandler main() {
        main = Robolectric.buildActivity(MainHandler.class).setup();
        ServiceHost.waitFor(() -> true, 0);
        return main.get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the ConnectingTaskActivity MainHandler started (granting VPN consent) until it ends; MainHandler gets its result. */
    private ConnectingTaskActivity connect(boolean consent) {
        started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        ConnectingTaskActivity c = Robolectric.buildActivity(ConnectingTaskActivity.class, started).setup().get();
        if (consent) {
            ServiceHost.waitFor(() -> shadowOf(c).peekNextStartedActivityForResult() != null, 20000);
            ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
            assertEquals(0, asked.requestCode);
            shadowOf(c).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
        return c;
    }

    private void finish(ConnectingTaskActivity c) {
        ServiceHost.waitFor(c::isFinishing, 20000);
        shadowOf(main.get()).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        main.resume();
        ServiceHost.waitFor(() -> true, 0);
    }

    /** Points the stand-in gateway (libnemo reads $NEMO_GATEWAY at each request) at path. */
    private static void gateway(String path) throws Exception {
        java.lang.reflect.Method putenv = com.velrino.VPN.Service.class.getDeclaredMethod("putenv", String.class);
        putenv.setAccessible(true);
        putenv.invoke(new Service(), "NEMO_GATEWAY=" + path);
    }

    /** stubs/nemo/gateway.txt with its files by absolute path and the given lines added, written to path. */
    private static void gatewayFile(File path, String extra) throws Exception {
        String dir = new File("stubs/nemo").getAbsolutePath() + "/";
        String text = new String(Files.readAllBytes(Paths.get("stubs/nemo/gateway.txt")))
                .replaceAll("(?m)^(cert|key|ca-cert|ca-key) ", "$1 " + dir) + extra + "\n";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes());
        }
    }

    /** A certificate as the certificate screens import it: stubs/keychain's, re-encrypted with the password made from the device id and salt. */
    private String certificate() throws Exception {
        File p12 = File.createTempFile("alice", ".p12");
        Files.copy(Paths.get("stubs/keychain/keychain.p12"), p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String salt = "0x1 0x2 0x3 0x4 0x5 0x6 0x7 0x8 0x9 0xa 0xb 0xc";
        char[] generated = PasswordGenerator.generatePassword(Utils.getDeviceId(host.app), Utils.stringToBytes(salt), false);
        assertEquals(0, com.velrino.VPN.Certificate.recode(p12.getPath(), "changeit".toCharArray(), generated));
        Map<String, String> cert = new HashMap<>(Utils.getCertInfoFromFile(p12.getPath(), generated));
        cert.put("type", "pkcs#12");
        cert.put("p12file", p12.getPath());
        cert.put("cert_pass_salt", salt);
        host.app.addCertificate(cert);
        return p12.getPath();
    }

    @Test
    public void connectFromTheCredentialsViewVerifiesAsksConsentConnectsAndShowsTheConnectedTabs() throws Exception {
        site("Username and Password", "p", "alice");
        MainHandler m = main();
        assertEquals("alice", text(m, R.id.editUsername));
        type(m, R.id.editPassword, "alice-pass");
        m.findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        assertNotNull(c.dialog); // the progress dialog of CONNECT, with its Cancel button
        assertEquals(m.getString(R.string.connecting_message), ((TextView) c.dialog.findViewById(R.id.txtProgressMessageId)).getText().toString());
        finish(c);
        assertEquals(-1, shadowOf(c).getResultIntent().getIntExtra("disconnect", -1));
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());

        // the status tab: state, host, user, and the times ticking each second
        assertEquals(m.getString(ConnectionState.CONNECTED.getStringResId()).toUpperCase(), text(m, R.id.connect_status_connect_state));
        assertEquals("localhost", text(m, R.id.connect_status_host_data));
        assertEquals("alice", text(m, R.id.connect_status_user));
        String elapsed = text(m, R.id.connect_status_connect_elapsed);
        assertTrue(text(m, R.id.connect_status_connect_remain).startsWith(m.getString(R.string.con_status_timeout) + " 07:59"));
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(elapsed, text(m, R.id.connect_status_connect_elapsed));

        // the details tab asks STATUS each second
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
        ServiceHost.waitFor(() -> "127.0.0.1".equals(text(m, R.id.peer)), 5000);
        assertEquals("10.9.0.2", text(m, R.id.omAddress));
        assertEquals("10.9.0.53", text(m, R.id.dns1));
        assertEquals("corp.example;lab.example", text(m, R.id.searchDomain));
        // a 20-byte packet from the system side of the interface is counted in the next STATUS
        new FileOutputStream(com.velrino.stubs.ShadowVpnBuilder.last.peer.getFileDescriptor())
                .write(new byte[] {0x45, 0, 0, 20, 0, 0, 0, 0, 64, 17, 0, 0, 10, 9, 0, 2, 10, 0, 0, 1});
        ServiceHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "1".equals(text(m, R.id.pktsout));
        }, 5000);
        assertEquals("20", text(m, R.id.bytesout));
    }

    @Test
    public void cancelOnTheProgressDialogSendsCancelAndEndsDisconnected() throws Exception {
        // the gateway answers when the test writes its settings into a pipe: once for VERIFY, then for CONNECT after Cancel
        File fifo = new File(File.createTempFile("gateway", "").getPath() + ".fifo");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        gateway(fifo.getPath());
        Thread verify = new Thread(() -> { try { gatewayFile(fifo, ""); } catch (Exception e) { } });
        verify.start();
        site("Username and Password", "p", "alice");
        MainHandler m = main();
        type(m, R.id.editPassword, "alice-pass");
        m.findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        verify.join();
        Dialog progress = c.dialog;
        progress.findViewById(R.id.btnProgressCancelId).performClick();
        assertEquals(m.getString(R.string.msgRequested), ((TextView) progress.findViewById(R.id.txtProgressMessageId)).getText().toString());
        assertEquals(View.GONE, progress.findViewById(R.id.btnProgressCancelId).getVisibility());
        ServiceHost.waitFor(() -> true, 0);
        new Thread(() -> { try { gatewayFile(fifo, ""); } catch (Exception e) { } }).start();
        finish(c);
        assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("disconnect", -1));
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());
    }

    @Test
    public void aChallengeIsAnsweredInTheCredentialsViewUntilConnected() {
        site("Challenge Response", "r", "bob");
        MainHandler m = main();
        m.findViewById(R.id.btnConnect).performClick();
        finish(connect(true));
        assertEquals("Enter the code shown on your token", text(m, R.id.txtChallenge));
        type(m, R.id.editPassword, "246810");
        m.findViewById(R.id.btnNext).performClick();
        ConnectingTaskActivity c = connect(false);
        finish(c);
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
    }

    @Test
    public void thePasswordPolicyDialogReEncryptsTheCertificateAndTheConnectGoesOn() throws Exception {
        File gw = File.createTempFile("gateway", ".txt");
        gatewayFile(gw, "policy 1 0 8 2");
        gateway(gw.getPath());
        String p12 = certificate();
        Map<String, String> site = site("Certificate", "c", "alice");
        site.put("p12file", p12);
        host.app.saveAll();
        MainHandler m = main();
        m.findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        ServiceHost.waitFor(() -> shadowOf(c).getLastShownDialogId() != null && shadowOf(c).getLastShownDialogId() == DialogId.SET_PASSWORD.code, 20000);
        Dialog d = shadowOf(c).getDialogById(DialogId.SET_PASSWORD.code);
        ((EditText) d.findViewById(R.id.text_edit_password_new)).setText("short");
        ((EditText) d.findViewById(R.id.text_edit_password_replay)).setText("short");
        d.findViewById(R.id.submit_button).performClick();
        assertEquals(m.getString(R.string.password_policy_violation), ((TextView) d.findViewById(R.id.text_edit_password_errors)).getText().toString());
        ((EditText) d.findViewById(R.id.text_edit_password_new)).setText("Longer-pass#1");
        ((EditText) d.findViewById(R.id.text_edit_password_replay)).setText("Longer-pass#1");
        d.findViewById(R.id.submit_button).performClick();
        finish(c);
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
        Map cert = host.app.findCertificate(p12);
        assertEquals("true", cert.get("cert_pass_req"));
        assertNull(cert.get("cert_pass_salt"));
        assertNotNull(Utils.getCertInfoFromFile(p12, "Longer-pass#1".toCharArray()));
    }
}
