/*
 * Drives a connect in which the gateway's certificate no longer matches the fingerprint pinned in
 * the site, using the ConnectFlow helpers. Dialog 20 must show the new fingerprint, and its help
 * dialog 200 must show both fingerprints; closing help returns to dialog 20. Refusing ends with
 * "disconnect" = 1, the old pin and a disconnected connector. Keeping stores the new fingerprint,
 * cn and cacert, after which a plain connect succeeds.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

/** Each connecting test class runs in a JVM of its own: libnemo's state is per process. */
public class CertificateChangeTest extends ConnectFlow {
    @Test
    public void aChangedServerCertificateIsComparedThenRefusedOrKept() {
        Map<String, String> site = site("Username and Password", "p", "alice");
        site.put("cloud", "true");
        site.put("cn", "localhost");
        // The pinned value the test expects to survive a refusal and to be replaced when the new
        // certificate is kept.
        site.put("fingerprint", "00:11:22");
        host.app.saveAll();
        ConnectingTaskActivity c = certificateChanged();
        String fingerprint = c.lastReply.getString("fingerprint");
        assertTrue(((TextView) shadowOf(c).getDialogById(20).findViewById(android.R.id.message)).getText().toString()
                .contains(fingerprint));
        press(c, 20, AlertDialog.BUTTON_NEUTRAL); // help: the old and the new fingerprint side by side
        assertEquals(String.format(c.getString(R.string.fingerprint_changed), fingerprint, "00:11:22"),
                ((TextView) shadowOf(c).getDialogById(200).findViewById(android.R.id.message)).getText().toString());
        press(c, 200, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shadowOf(c).getDialogById(20).isShowing());
        press(c, 20, AlertDialog.BUTTON_NEGATIVE); // refuse
        finish(c);
        // The default of -1 tells an absent extra apart from 1, the value MainHandler treats as
        // failure or cancel.
        assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("disconnect", -1));
        assertEquals("00:11:22", site.get("fingerprint"));
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());

        c = certificateChanged();
        press(c, 20, AlertDialog.BUTTON_POSITIVE); // keep
        finish(c);
        // Keeping leaves "disconnect" unset, so MainHandler reads the result as a finished connect
        // or a challenge.
        assertEquals(-1, shadowOf(c).getResultIntent().getIntExtra("disconnect", -1));
        assertEquals(fingerprint, site.get("fingerprint"));
        assertEquals("localhost", site.get("cn"));
        assertEquals(c.lastReply.getString("cacert"), site.get("cacert"));
        // the next connect goes through on the kept certificate, with no VERIFY first
        type(main.get(), R.id.editPassword, "alice-pass");
        main.get().findViewById(R.id.btnConnect).performClick();
        finish(connect(true));
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
    }

}
