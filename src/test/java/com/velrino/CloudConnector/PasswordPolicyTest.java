/*
 * Checks the certificate password policy at two levels. The first is Utils.analyzePassword with
 * meetsComplexityRules on a hand-made policy map. The second is the full flow through ConnectFlow:
 * the gateway sends a policy during a certificate connect, and ConnectingTaskActivity shows the
 * SET_PASSWORD dialog. The flow test rejects a short password and accepts a longer one. It then
 * reads the saved certificate entry and reopens the p12 file with the new password.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Each connecting test class runs in a JVM of its own: libnemo's state is per process. */
public class PasswordPolicyTest extends ConnectFlow {
    @Test
    public void anAlphanumericPolicyWantsBothLettersAndDigits() {
        // Minimum length 8 and complexity 0 leave the alphanumeric flag to decide. lettersonly (11
        // letters) and 12345678 (8 digits) pass the length but each lacks one class, while
        // letters123 has both.
        Map<String, String> policy = new HashMap<>();
        policy.put("cert_pass_alphanum", "true");
        policy.put("cert_pass_min_len", "8");
        policy.put("cert_pass_min_complex", "0");
        assertFalse(Utils.meetsComplexityRules(Utils.analyzePassword("lettersonly".toCharArray()), policy));
        assertFalse(Utils.meetsComplexityRules(Utils.analyzePassword("12345678".toCharArray()), policy));
        assertTrue(Utils.meetsComplexityRules(Utils.analyzePassword("letters123".toCharArray()), policy));
    }

    @Test
    public void thePasswordPolicyDialogReEncryptsTheCertificateAndTheConnectGoesOn() throws Exception {
        File gw = File.createTempFile("gateway", ".txt");
        // The line written to the gateway file sets the policy the gateway answers with during
        // this connect.
        gatewayFile(gw, "policy 1 0 8 2");
        gateway(gw.getPath());
        String p12 = certificate();
        // The map site() returns gets p12file added, and saveAll then writes it.
        Map<String, String> site = site("Certificate", "c", "alice");
        site.put("p12file", p12);
        host.app.saveAll();
        MainHandler m = main();
        m.findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        // The dialog id is null until a dialog has shown, hence the null check before comparing
        // with SET_PASSWORD's code.
        ServiceHost.waitFor(() -> shadowOf(c).getLastShownDialogId() != null && shadowOf(c).getLastShownDialogId() == DialogId.SET_PASSWORD.code, 20000);
        Dialog d = shadowOf(c).getDialogById(DialogId.SET_PASSWORD.code);
        ((EditText) d.findViewById(R.id.text_edit_password_new)).setText("short");
        ((EditText) d.findViewById(R.id.text_edit_password_replay)).setText("short");
        // short (5 characters) fails the policy, so the dialog stays open and shows the violation
        // text.
        d.findViewById(R.id.submit_button).performClick();
        assertEquals(m.getString(R.string.password_policy_violation), ((TextView) d.findViewById(R.id.text_edit_password_errors)).getText().toString());
        ((EditText) d.findViewById(R.id.text_edit_password_new)).setText("Longer-pass#1");
        ((EditText) d.findViewById(R.id.text_edit_password_replay)).setText("Longer-pass#1");
        d.findViewById(R.id.submit_button).performClick();
        finish(c);
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
        // After the change the entry keeps cert_pass_req as "true" and has no cert_pass_salt, and
        // the p12 file opens with the new password.
        Map cert = host.app.findCertificate(p12);
        assertEquals("true", cert.get("cert_pass_req"));
        assertNull(cert.get("cert_pass_salt"));
        assertNotNull(Utils.getCertInfoFromFile(p12, "Longer-pass#1".toCharArray()));
    }

}
