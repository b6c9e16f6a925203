/*
 * Checks what MainHandler puts in the "password" extra of the Intent it starts when Connect is
 * clicked, for each auth type and for the error paths. Each case selects a site with site(), then
 * calls credentials(), which types the given fields, clicks Connect and returns the sent array, or
 * null when no activity was started.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;

/** Each connecting test class runs in a JVM of its own: libnemo's state is per process. */
public class CredentialsTest extends ConnectFlow {
    @Test
    public void eachAuthTypeSendsItsCredentials() throws Exception {
        // certificate() adds the keychain copy to the app's certificates and returns its path,
        // which the site then refers to as p12file.
        String p12 = certificate();
        site("Certificate", "c", "").put("p12file", p12);
        // Recomputes the password from the device id and the certificate's stored salt, so the
        // expectation matches what certificate() encrypted with.
        char[] generated = PasswordGenerator.generatePassword(Utils.getDeviceId(host.app),
                Utils.stringToBytes((String) host.app.findCertificate(p12).get("cert_pass_salt")), false);
        // With no certificate password required, nothing is typed and the generated password is
        // sent.
        assertEquals(new String(generated), new String(credentials()));
        // Once the certificate requires a password, the typed one is sent instead of the generated
        // one.
        host.app.findCertificate(p12).put("cert_pass_req", "true");
        assertEquals("cert-pass", new String(credentials(R.id.editPassword, "cert-pass")));
        site("Username and Password", "p", "alice");
        assertEquals("alice-pass", new String(credentials(R.id.editPassword, "alice-pass")));
        site("SecurID", "p", "alice");
        // SecurID sends the passcode followed by the password: "1234" + "567890" gives
        // "1234567890".
        assertEquals("1234567890", new String(credentials(R.id.editPasscode, "1234", R.id.editPassword, "567890")));
        site("Challenge Response", "r", "bob");
        // An empty but non-null array is sent, unlike the null that credentials() returns when
        // nothing was started.
        assertEquals(0, credentials().length);
        site("SecurID PinPad", "p", "alice");
        assertEquals("567890", new String(credentials(R.id.editPassword, "567890")));
        site("Certificate Token", "t", "erin");
        assertEquals(0, credentials().length);
    }

    @Test
    public void aCertificateSiteWarnsOfAnExpiryWithin30DaysAndSendsEvenWhenItsCertificateIsGone() {
        Map<String, String> site = site("Certificate", "c", "erin");
        site.put("p12file", "/data/certs/gone.p12");
        // Ten days plus one hour ahead, in epoch milliseconds, so the time the test takes cannot
        // drop the shown count to 9.
        site.put("certnotafter", Long.toString(System.currentTimeMillis() + 10 * 86400000L + 3600000L));
        MainHandler m = main();
        assertEquals(String.format(m.getString(R.string.Certificate_expiring), 10), text(m, R.id.txtError));
        m.findViewById(R.id.btnConnect).performClick();
        // The p12file path was never created, yet Connect still starts the connect with an empty
        // password.
        assertEquals(0, shadowOf(m).getNextStartedActivity().getCharArrayExtra("password").length);
    }

    @Test
    public void anEmptyFieldIsNamedAndNothingIsSent() {
        site("Username and Password", "p", "");
        assertNull(credentials(R.id.editPassword, "alice-pass"));
        assertEquals(host.app.getString(R.string.Missing_username), text(main.get(), R.id.txtError));
        site("Username and Password", "p", "alice");
        assertNull(credentials());
        assertEquals(host.app.getString(R.string.Missing_password), text(main.get(), R.id.txtError));
        site("SecurID", "p", "alice");
        assertNull(credentials());
        assertEquals(host.app.getString(R.string.Missing_passcode), text(main.get(), R.id.txtError));
        // After each refusal, Connect stays enabled so the user can fill in the field and retry.
        assertTrue(main.get().findViewById(R.id.btnConnect).isEnabled());
    }

}
