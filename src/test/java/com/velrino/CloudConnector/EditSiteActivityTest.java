/*
 * Drives EditSiteActivity, the per-site preference editor, through its list rows and the screens
 * it starts for a result. Before each test, one site ("office", siteID 0) and one PKCS#12
 * certificate for alice are added. openEditor() reaches the editor the way SiteListActivity opens
 * it, and chooseCertificate() walks auth method, then SelectAuthMethodActivity, then
 * CertificateListActivity, delivering each result by hand. Saved values are read back from the
 * "siteInfo" JSON in the "Nemo" shared preferences after the list pauses.
 */
package com.velrino.CloudConnector;

import static com.velrino.CloudConnector.SiteListActivityTest.addSites;
import static com.velrino.CloudConnector.SiteListActivityTest.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditSiteActivityTest {

    @Before
    public void siteAndCertificate() {
        new ServiceHost();
        // The only site, so it gets siteID 0, the id that openEditor() and the tests use.
        addSites("office");
        Map<String, String> cert = new HashMap<>();
        cert.put("type", "pkcs#12");
        cert.put("p12file", "/data/certs/alice.p12");
        cert.put("certuser", "alice");
        cert.put("cert_pass_req", "false");
        // This certificate is at position 0, which chooseCertificate() picks through certPos 0.
        app().addCertificate(cert);
    }

    @Test
    public void anEditorOpenedWithoutASiteOrForOneThatIsGoneCloses() {
        // One Intent has no siteID extra, and the other has siteID 5 while only site 0 exists; the
        // editor finishes right after setup in both cases.
        for (Intent intent : new Intent[] { new Intent(app(), EditSiteActivity.class),
                new Intent(app(), EditSiteActivity.class).putExtra("siteID", 5) }) {
            assertTrue(Robolectric.buildActivity(EditSiteActivity.class, intent).setup().get().isFinishing());
        }
    }

    /** SiteListActivity opens the editor for siteID 0; returns both. */
    private static Object[] openEditor() {
        ActivityController<SiteListActivity> list = SiteListActivityTest.list(0);
        ShadowActivity.IntentForResult edit = shadowOf(list.get()).getNextStartedActivityForResult();
        // Request code 1 marks the edit request that SiteListActivity later receives a result for.
        assertEquals(1, edit.requestCode);
        EditSiteActivity e = Robolectric.buildActivity(EditSiteActivity.class, edit.intent).setup().get();
        // The controller is returned too, because the caller needs it to deliver the editor's
        // result and to pause the list.
        return new Object[] {list, e};
    }

    private static void tapRow(EditSiteActivity e, int row) {
        ListView prefs = e.getListView();
        shadowOf(prefs).performItemClick(row);
        // Runs the handlers the click posted, so a dialog or a started activity exists before the
        // caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    /** Auth method → SelectAuthMethodActivity (Certificate) → CertificateListActivity's choice. */
    private static void chooseCertificate(EditSiteActivity e) {
        tapRow(e, 0);
        ShadowActivity.IntentForResult select = shadowOf(e).getNextStartedActivityForResult();
        // Request code 5 is the auth-method request; item 0 of SelectAuthMethodActivity's list is
        // Certificate.
        assertEquals(5, select.requestCode);
        SelectAuthMethodActivity s = Robolectric.buildActivity(SelectAuthMethodActivity.class, select.intent).setup().get();
        shadowOf(s.getListView()).performItemClick(0);
        // Delivering the choice makes the editor go on to the certificate list with request code
        // 4, in edit_mode.
        shadowOf(e).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        ShadowActivity.IntentForResult certs = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(4, certs.requestCode);
        assertEquals(CertificateListActivity.class.getName(), certs.intent.getComponent().getClassName());
        assertEquals("edit_mode", certs.intent.getStringExtra("mode"));
        shadowOf(e).receiveResult(certs.intent, Activity.RESULT_OK, new Intent().putExtra("certPos", 0));
    }

    @Test
    public void tunnelAlwaysOnReconnectAndCertificateAreChangedAndSaved() throws Exception {
        Object[] o = openEditor();
        ActivityController<SiteListActivity> list = (ActivityController<SiteListActivity>) o[0];
        EditSiteActivity e = (EditSiteActivity) o[1];

        // The choice list opens as a dialog whose item 0 is SNX.
        tapRow(e, 1); // tunnel type: pick SNX
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // Rows 2 and 3 are toggled by a tap each, which is why both are saved as "true".
        tapRow(e, 2); // always on
        tapRow(e, 3); // automatic reconnect
        chooseCertificate(e);
        assertEquals("Certificate: alice", e.authMethodPref.getTitle().toString());

        // The list gets RESULT_CANCELED, yet the changes below are in the saved JSON once the list
        // has paused, so saving does not depend on an OK result.
        e.finish();
        shadowOf(list.get()).receiveResult(new Intent(e, EditSiteActivity.class), Activity.RESULT_CANCELED, null);
        list.pause();
        JSONObject saved = new JSONObject(app().getSharedPreferences("Nemo", Context.MODE_PRIVATE)
                .getString("siteInfo", null)).getJSONArray("sites").getJSONObject(0);
        assertEquals("snx", saved.getString("tuntype"));
        assertEquals("true", saved.getString("always_on"));
        assertEquals("true", saved.getString("automatic_reconnect"));
        // Choosing the certificate sets auth "c", the auth string, p12file, and user taken from
        // the certificate's certuser.
        assertEquals("c", saved.getString("auth"));
        assertEquals("Certificate", saved.getString("authString"));
        assertEquals("/data/certs/alice.p12", saved.getString("p12file"));
        assertEquals("alice", saved.getString("user"));

        // another site's choice list does not show this site's SNX
        addSites("home");
        EditSiteActivity other = Robolectric.buildActivity(EditSiteActivity.class,
                new Intent(e, EditSiteActivity.class).putExtra("siteID", 1)).setup().get();
        tapRow(other, 1);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("KMP", other.findPreference("tunnelTypeKey").getTitle().toString());
        assertNotEquals(0, choices.getCheckedItemPosition()); // 0 is SNX
    }

    /** A site that needs a certificate password asks for one; mismatches and short ones are refused. */
    @Test
    public void aCertificateWithoutPasswordAsksForOneByTheSitePolicy() {
        // The policy keys are put on the site before the editor opens, so choosing the certificate
        // brings up the password dialog.
        Map site = app().getSite(0);
        site.put("cert_pass_req", "true");
        // Only the minimum length of 8 is enforced, since alphanumeric is off and complexity is 0.
        site.put("cert_pass_min_len", "8");
        site.put("cert_pass_alphanum", "false");
        site.put("cert_pass_min_complex", "0");
        EditSiteActivity e = (EditSiteActivity) openEditor()[1];
        chooseCertificate(e);

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(R.id.password_dlg_msg)).getText().toString()
                .contains("at least 8 characters"));
        // p12file stays unset until a password passes the dialog.
        assertNull(site.get("p12file"));
        TextView err = d.findViewById(R.id.dlgPasswordError);
        // Each row is a password, its repeat, and the name of the expected error string;
        // "abcdefgh1" vs "abcdefgh2" is long enough but differs, while "abc" matches but is 3
        // characters, below 8.
        String[][] refused = {{"abcdefgh1", "abcdefgh2", "password_mismatch"}, {"abc", "abc", "password_no_policy"}};
        for (String[] r : refused) {
            ((EditText) d.findViewById(R.id.certpass)).setText(r[0]);
            ((EditText) d.findViewById(R.id.repeatpass)).setText(r[1]);
            d.findViewById(R.id.set_password_okbutton).performClick();
            // The expected message is looked up by its resource name in the app package.
            assertEquals(e.getString(e.getResources().getIdentifier(r[2], "string", e.getPackageName())),
                    err.getText().toString());
            // A refused password leaves the dialog open for another try.
            assertTrue(d.isShowing());
        }
    }
}
