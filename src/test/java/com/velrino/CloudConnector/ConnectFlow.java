package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app's connect screens as Android runs them, with the Service bound and the stand-in gateway behind it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectFlow {

    final ServiceHost host = new ServiceHost();
    ActivityController<MainHandler> main;
    Intent started;

    /** A site as the site screens save it, selected. */
    Map<String, String> site(String authString, String auth, String user) {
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
    MainHandler main() {
        main = Robolectric.buildActivity(MainHandler.class).setup();
        ServiceHost.waitFor(() -> true, 0);
        return main.get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the ConnectingTaskActivity MainHandler started (granting VPN consent) until it ends; MainHandler gets its result. */
    ConnectingTaskActivity connect(boolean consent) {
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

    void finish(ConnectingTaskActivity c) {
        ServiceHost.waitFor(c::isFinishing, 20000);
        shadowOf(main.get()).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        main.resume();
        ServiceHost.waitFor(() -> true, 0);
    }

    /** Points the stand-in gateway (libnemo reads $NEMO_GATEWAY at each request) at path. */
    static void gateway(String path) throws Exception {
        java.lang.reflect.Method putenv = com.velrino.VPN.Service.class.getDeclaredMethod("putenv", String.class);
        putenv.setAccessible(true);
        putenv.invoke(new Service(), "NEMO_GATEWAY=" + path);
    }

    /**
     * The tests of this class share one process, where this test's Service threads live on: its
     * MainHandler is closed so that none of their replies reach it, and the next test finds the
     * stand-in gateway's own settings again.
     */
    @After
    public void closeMainAndRestoreGateway() throws Exception {
        if (main != null) main.pause().stop().destroy();
        gateway(new File("stubs/nemo/gateway.txt").getAbsolutePath());
    }

    /** stubs/nemo/gateway.txt with its files by absolute path and the given lines added, written to path. */
    static void gatewayFile(File path, String extra) throws Exception {
        String dir = new File("stubs/nemo").getAbsolutePath() + "/";
        String text = new String(Files.readAllBytes(Paths.get("stubs/nemo/gateway.txt")))
                .replaceAll("(?m)^(cert|key|ca-cert|ca-key) ", "$1 " + dir) + extra + "\n";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes());
        }
    }

    /** A named pipe the stand-in gateway reads its settings from: it answers each time the test feeds it. */
    static File pipeGateway() throws Exception {
        File fifo = new File(File.createTempFile("gateway", "").getPath() + ".fifo");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        gateway(fifo.getPath());
        return fifo;
    }

    /** Lets the gateway behind the pipe answer one request. */
    static Thread feed(File fifo) {
        Thread t = new Thread(() -> { try { gatewayFile(fifo, ""); } catch (Exception e) { throw new AssertionError(e); } });
        t.start();
        return t;
    }

    /** A certificate as the certificate screens import it: stubs/keychain's, re-encrypted with the password made from the device id and salt. */
    String certificate() throws Exception {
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

    /** Clicks Connect in the selected site's credentials view with the fields given (id, text, ...); returns the password MainHandler sends, or null when none was sent. */
    char[] credentials(Object... fields) {
        MainHandler m = main();
        for (int i = 0; i < fields.length; i += 2) type(m, (Integer) fields[i], (String) fields[i + 1]);
        m.findViewById(R.id.btnConnect).performClick();
        Intent sent = shadowOf(m).getNextStartedActivity();
        return sent == null ? null : sent.getCharArrayExtra("password");
    }

    /** Connects the selected cloud site pinned to another certificate until the certificate-changed dialog shows. */
    ConnectingTaskActivity certificateChanged() {
        MainHandler m = main();
        type(m, R.id.editPassword, "alice-pass");
        m.findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        ServiceHost.waitFor(() -> shadowOf(c).getLastShownDialogId() != null && shadowOf(c).getLastShownDialogId() == 20, 20000);
        return c;
    }

    static void press(Activity c, int dialog, int button) {
        ((AlertDialog) shadowOf(c).getDialogById(dialog)).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog calls its listener through its handler
    }

    void passwordConnect() {
        type(main(), R.id.editPassword, "alice-pass");
        main.get().findViewById(R.id.btnConnect).performClick();
        finish(connect(true));
    }

    /** The certificate installer's Intent among those the app started since the last call, or null. */
    Intent installIntent() {
        Intent found = null;
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; )
            if (android.security.KeyChain.createInstallIntent().getAction().equals(i.getAction())) found = i;
        return found;
    }

}
