/*
 * Exercises the certificate screens under Robolectric against a ServiceHost: listing and viewing
 * certificates, choosing one in choose and edit modes, deleting, importing a PKCS#12 file found on
 * external storage, enrolling with a registration key, renewing, and replacing a generated
 * password. Real PKCS#12 files are made with the JDK's keytool found under java.home. Static
 * helpers find views in dialogs, activities or views, type into fields and press dialog buttons,
 * then drain the main looper so that each step's posted work has run before the next assertion.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
    /**
     * Gives each test an empty directory that is removed afterwards, so the same file names can be
     * used in every test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // the app's start: the Service (which loads libnemo) created and bound
    private final ServiceHost host = new ServiceHost();
    /**
     * Read from host when the test instance is built, so every helper here works on that host's
     * application.
     */
    private final ApplicationManager app = host.app;
    // Each test starts the application anew, where a device has one per process: an earlier
    // test's CloudConnector, once finalized, would unbind the static messenger this one uses.
    private static final List<Object> earlier = new ArrayList<>();
    { earlier.add(host.connector); }

    /** A PKCS#12 file holding a self-signed key, made by the JDK's keytool. */
    static File p12(File dir, String name, String cn, String pass) throws Exception {
        File f = new File(dir, name);
        // Creates missing parent directories, such as Download on external storage; the result is
        // ignored, so an existing directory is fine.
        f.getParentFile().mkdirs();
        // keytool writes a PKCS#12 store holding one RSA key and a self-signed certificate valid
        // for 30 days, with cn as both alias and common name and one password for store and key.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass,
                "-alias", cn, "-dname", "CN=" + cn + ", O=Example", "-keyalg", "RSA", "-validity", "30")
                .redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps keytool from blocking on a full pipe,
        // which would hang the test.
        p.getInputStream().readAllBytes();
        // A non-zero exit fails here rather than later, when the file is read as a certificate.
        assertEquals(0, p.waitFor());
        return f;
    }

    Map<String, String> cert(int i) {
        // Each call asks the application again, so a test sees the entry as it stands after an
        // action.
        return app.getCertificate(i);
    }

    static void idle() {
        // Runs every task queued on the main looper, so work posted by a click or by a finished
        // background task has taken effect before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        // The most recent dialog shown, cast to AlertDialog; callers use it straight after the
        // action that opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** A view of a dialog, an activity or a view. */
    static View find(Object in, int id) {
        // Dialog is tested first, then Activity; anything else is cast to View, so passing another
        // type throws ClassCastException.
        return in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    static void type(Object in, int id, String text) {
        ((EditText) find(in, id)).setText(text);
    }

    static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // before the test touches them.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    CertificateListActivity certList(String mode) {
        // Every list is opened with with_enroll true; a null mode leaves the "mode" extra out,
        // which the choose-mode test uses beside "edit_mode".
        Intent i = new Intent(app, CertificateListActivity.class).putExtra("with_enroll", true);
        return start(CertificateListActivity.class, mode == null ? i : i.putExtra("mode", mode));
    }

    /** Long-presses a row of the certificate list and picks item 0 (renew) or 1 (delete). */
    static void contextMenu(CertificateListActivity a, int row, int item) {
        ListView list = a.findViewById(R.id.certificateListView);
        // The long press is expected to show the context menu as the latest AlertDialog, from
        // which clickOnItem picks by position.
        list.getChildAt(row).performLongClick();
        shadowOf(latest()).clickOnItem(item);
        idle();
    }

    /** Types the password into the certificate password dialog and presses OK. */
    static void certPassword(String pass) {
        AlertDialog d = latest();
        // new_password is the field PasswordConfirmListener reads; OK then runs the pending action
        // and clears the field.
        type(d, R.id.new_password, pass);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Import from the menu: the storage search, the first file found, its password. */
    static void importFirstFound(CertificateListActivity a, String pass) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_import);
        // Waits for the search task's background work to end; idle then lets its results reach the
        // list inside importDialog.
        a.importTask.get();
        idle();
        ListView found = a.importDialog.findViewById(R.id.certificate_list);
        // Row 0 is the first file the search listed; choosing it is expected to open the password
        // dialog that certPassword fills.
        found.performItemClick(found.getChildAt(0), 0, 0);
        certPassword(pass);
    }

    /** A site made as the site screens make it: the gateway's pins from a VERIFY, its policy. */
    Map<String, String> site(String name, boolean passReq) {
        Bundle gw = host.verify();
        Map<String, String> site = new HashMap<>();
        site.put("name", name);
        site.put("host", "localhost");
        site.put("port", "443");
        for (String k : new String[] {"fingerprint", "cn", "cacert"}) site.put(k, gw.getString(k));
        site.put("auth", "c");
        // cert_pass_req carries passReq as "true" or "false"; the other cert_pass_ keys are the
        // same in every test.
        site.put("cert_pass_req", Boolean.toString(passReq));
        site.put("cert_pass_min_len", "8");
        site.put("cert_pass_alphanum", "true");
        site.put("cert_pass_min_complex", "1");
        app.addSite(site);
        // The site just added is the last, so its index is the count minus one; with one site that
        // is 0, the siteID later given to RenewActivity.
        app.setSelectedSite(app.getSiteCount() - 1);
        return site;
    }

    /** EnrollActivity as the certificate list starts it; regkey 1234-5678-9012 is carol's. */
    EnrollActivity enroll(CertificateListActivity list, String pass) {
        list.findViewById(R.id.enroll_cert).performClick();
        // Robolectric does not launch the started activity, so the intent the list sent is taken
        // and EnrollActivity is built from it by hand.
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        EnrollActivity e = start(EnrollActivity.class, i);
        type(e, R.id.reg_key, "1234-5678-9012");
        // A null pass leaves both password fields empty, for a site whose policy asks for no user
        // password.
        if (pass != null) {
            type(e, R.id.reenroll_password, pass);
            type(e, R.id.reenroll_confirm, pass);
        }
        e.findViewById(R.id.enroll_button).performClick();
        // Enrollment ends asynchronously, so the test polls isFinishing for up to 30000 ms.
        ServiceHost.waitFor(e::isFinishing, 30000);
        return e;
    }

    @Test
    public void manageModeListsTheCertificatesAndShowsOnesDetails() throws Exception {
        app.addCertificate(Utils.getCertInfoFromFile(p12(tmp.getRoot(), "alice.p12", "alice", "alice-pw").getPath(), "alice-pw".toCharArray()));
        app.addCertificate(Utils.getCertInfoFromFile(p12(tmp.getRoot(), "bob.p12", "bob", "bob-pw12").getPath(), "bob-pw12".toCharArray()));
        CertificateListActivity a = certList("manage_mode");
        ListView list = a.findViewById(R.id.certificateListView);
        // Rows follow the order in which the certificates were added, so row 1 is bob's.
        assertEquals(2, list.getChildCount());
        assertEquals("bob", text(list.getChildAt(1), R.id.cli_cert_user));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(text(d, R.id.info_subject).contains("CN = bob"));
        assertEquals("bob", text(d, R.id.info_certuser));
        // The not-after date must read as a two-digit day, a three-letter month, a four-digit year
        // and an hh:mm:ss time.
        assertTrue(text(d, R.id.info_not_after).matches("\\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, d.findViewById(R.id.button_layout).getVisibility()); // no choosing here
        d.findViewById(R.id.close_button).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void chooseAndEditModesReturnTheChosenCertificatesPosition() throws Exception {
        for (String n : new String[] {"alice", "bob"})
            app.addCertificate(Utils.getCertInfoFromFile(p12(tmp.getRoot(), n + ".p12", n, n + "-pw12").getPath(), (n + "-pw12").toCharArray()));
        for (String mode : new String[] {null, "edit_mode"}) {
            CertificateListActivity a = certList(mode);
            ListView list = a.findViewById(R.id.certificateListView);
            // Row 1 is clicked in both modes; OK in the details dialog must finish the list with
            // that position as certPos.
            list.performItemClick(list.getChildAt(1), 1, 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("certPos", -1));
        }
    }

    @Test
    public void deleteFromTheContextMenu() throws Exception {
        app.addCertificate(Utils.getCertInfoFromFile(p12(tmp.getRoot(), "alice.p12", "alice", "alice-pw").getPath(), "alice-pw".toCharArray()));
        CertificateListActivity a = certList("manage_mode");
        // Item 1 is delete; OK in the confirmation runs CertDeleteConfirmListener.
        contextMenu(a, 0, 1);
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("Delete the certificate of alice, valid until "));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, app.getCertificateCount());
        assertEquals(View.GONE, a.findViewById(R.id.certificateListView).getVisibility());
    }

    @Test
    public void importAFileFoundOnExternalStorageIntoTheStore() throws Exception {
        // Marking storage as mounted lets the search run; the file sits in a Download subfolder,
        // so the search must look below the root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        p12(new File(Environment.getExternalStorageDirectory(), "Download"), "bob.p12", "bob", "bob-pw12");
        CertificateListActivity a = certList("manage_mode");

        shadowOf(a).clickMenuItem(R.id.action_import); // searching, then Cancel
        assertTrue(a.importDialog.isShowing());
        assertEquals("Searching for certificate files...", text(a.importDialog, R.id.message_text_view));
        // Cancel must close the search dialog before anything is imported.
        a.importDialog.findViewById(R.id.negative_button).performClick();
        assertFalse(a.importDialog.isShowing());

        importFirstFound(a, "bob-pw12");
        assertFalse(a.importDialog.isShowing());
        assertEquals(1, app.getCertificateCount());
        Map<String, String> cert = cert(0);
        assertEquals("bob", cert.get("certuser"));
        assertEquals("true", cert.get("cert_pass_req"));
        File stored = new File(cert.get("p12file"));
        // The file is copied into the app's private certs directory, and the entry points at that
        // copy, not at the external file.
        assertEquals(a.getFileStreamPath("certs"), stored.getParentFile());
        assertEquals("bob", Utils.getCertInfoFromFile(stored.getPath(), "bob-pw12".toCharArray()).get("certuser"));
        assertEquals(1, ((ListView) a.findViewById(R.id.certificateListView)).getChildCount());
    }

    @Test
    public void enrollWithARegistrationKeyChecksThePasswordAgainstThePolicy() {
        // A site that requires a certificate password, with a minimum length of 8.
        site("office", true);
        CertificateListActivity list = certList(null);
        list.findViewById(R.id.enroll_cert).performClick();
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        EnrollActivity e = start(EnrollActivity.class, i);
        Activity v = e;
        View button = e.findViewById(R.id.enroll_button);
        String[][] refused = { // key, password, confirmation, message
            {"", "carol-pass1!", "carol-pass1!", "The registration key is missing."},
            {"1234-5678-9012", "carol-pass1!", "carol-pass2!", "The passwords do not match."},
            {"1234-5678-9012", "carolpass1", "carolpass1", "The password must have at least 8 characters."}};
        for (String[] r : refused) {
            type(v, R.id.reg_key, r[0]);
            type(v, R.id.reenroll_password, r[1]);
            type(v, R.id.reenroll_confirm, r[2]);
            button.performClick();
            assertTrue(text(v, R.id.reenroll_error_text).startsWith(r[3]));
            assertTrue(button.isEnabled()); // ready for another try
        }
        type(v, R.id.reg_key, "1234-5678-9012");
        type(v, R.id.reenroll_password, "carol-pass1!");
        type(v, R.id.reenroll_confirm, "carol-pass1!");
        button.performClick();
        ServiceHost.waitFor(e::isFinishing, 30000);

        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Intent result = shadowOf(e).getResultIntent();
        // certPos 0 is the new certificate's index, since the store held no certificate before.
        assertEquals(0, result.getIntExtra("certPos", -1));
        Map<String, String> cert = cert(0);
        assertEquals("carol", cert.get("certuser"));
        assertEquals("true", cert.get("cert_pass_req"));
        assertEquals(list.getFileStreamPath("certs"), new File(cert.get("p12file")).getParentFile());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Certificate for carol, valid until "));
        shadowOf(list).receiveResult(i, Activity.RESULT_OK, result); // the list hands it on as the chosen one
        assertTrue(list.isFinishing());
        assertEquals(0, shadowOf(list).getResultIntent().getIntExtra("certPos", -1));
    }

    @Test
    public void renewFromTheListsContextMenuAndFromRenewActivity() throws Exception {
        Map<String, String> site = site("office", true);
        enroll(certList("manage_mode"), "carol-pass1!"); // that list closes, handing the certificate on
        site.put("p12file", cert(0).get("p12file")); // as the site editor stores a chosen one
        File alice = p12(tmp.getRoot(), "alice.p12", "alice", "alice-pw"); // no site uses it
        app.addCertificate(Utils.getCertInfoFromFile(alice.getPath(), "alice-pw".toCharArray()));
        CertificateListActivity list = certList("manage_mode");
        // The serial before renewal; a different serial later shows that entry 0 now holds a
        // renewed certificate.
        String serial = cert(0).get("serial");

        // Row 0 is carol's enrolled certificate, the one the site references through p12file.
        contextMenu(list, 0, 0); // asks for the password
        certPassword("carol-pass1!");
        ServiceHost.waitFor(() -> !serial.equals(cert(0).get("serial")), 30000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Certificate of carol renewed, valid until "));

        contextMenu(list, 1, 0); // on the same screen: carol's site is not alice's
        assertEquals("No site uses this certificate, so it cannot be renewed.", shadowOf(latest()).getMessage().toString());
        press(latest(), DialogInterface.BUTTON_NEUTRAL);

        // Taken after the first renewal, so the check below needs a second, new serial from
        // RenewActivity.
        String serial3 = cert(0).get("serial");
        // RenewActivity is started for site 0 directly, the way MainHandler's renew menu starts it
        // with the selected site.
        RenewActivity r = start(RenewActivity.class, new Intent(app, RenewActivity.class).putExtra("siteID", 0));
        type(r, R.id.certificate_password, "carol-pass1!");
        r.findViewById(R.id.apply).performClick();
        ServiceHost.waitFor(r::isFinishing, 30000);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertFalse(serial3.equals(cert(0).get("serial")));
    }

    @Test
    public void aGeneratedPasswordIsReplacedByTheUsersOwn() {
        Map<String, String> site = site("office", false);
        enroll(certList("manage_mode"), null); // no user password: one generated from the device id
        Map<String, String> cert = cert(0);
        assertEquals("false", cert.get("cert_pass_req"));
        // The generated password leaves a salt stored with the entry, which must be gone once the
        // user's own password is set.
        assertNotNull(cert.get("cert_pass_salt"));
        site.put("cert_pass_req", "true"); // the gateway's policy now asks for one

        // the auth method row → Certificate → the certificate list in edit mode → carol's
        EditSiteActivity edit = start(EditSiteActivity.class, new Intent(app, EditSiteActivity.class).putExtra("siteID", 0));
        shadowOf(edit.getListView()).performItemClick(0);
        Intent select = shadowOf(edit).getNextStartedActivityForResult().intent;
        SelectAuthMethodActivity s = start(SelectAuthMethodActivity.class, select);
        shadowOf(s.getListView()).performItemClick(0);
        // Each result is handed back by hand, since Robolectric starts none of these activities
        // itself.
        shadowOf(edit).receiveResult(select, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        Intent choose = shadowOf(edit).getNextStartedActivityForResult().intent;
        CertificateListActivity list = start(CertificateListActivity.class, choose);
        ListView rows = list.findViewById(R.id.certificateListView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // With the policy now requiring a password and the chosen certificate still on a generated
        // one, the site editor must show the set-password dialog.
        AlertDialog d = latest();
        type(d, R.id.certpass, "carol-pass1!");
        type(d, R.id.repeatpass, "carol-pass1!");
        d.findViewById(R.id.set_password_okbutton).performClick();

        assertFalse(d.isShowing());
        assertEquals("true", cert.get("cert_pass_req"));
        assertNull(cert.get("cert_pass_salt"));
        assertEquals(cert.get("p12file"), site.get("p12file"));
        assertEquals("c", site.get("auth"));
        assertEquals("carol", Utils.getCertInfoFromFile(cert.get("p12file"), "carol-pass1!".toCharArray()).get("certuser"));
    }

    @Test
    public void refusals() throws Exception {
        // a certificate a site uses is not deleted
        File alice = p12(tmp.getRoot(), "alice.p12", "alice", "alice-pw");
        app.addCertificate(Utils.getCertInfoFromFile(alice.getPath(), "alice-pw".toCharArray()));
        Map<String, String> site = site("office", true);
        // The site now references alice's file, so the delete below must be refused with a toast.
        site.put("p12file", alice.getPath());
        CertificateListActivity a = certList("manage_mode");
        contextMenu(a, 0, 1);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("The certificate is used by a site and was not deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.getCertificateCount());

        // import: no storage; a wrong password; a certificate already there
        shadowOf(a).clickMenuItem(R.id.action_import);
        // External storage has not been marked mounted yet, so the import stops with this message.
        assertEquals("The storage is not available.", shadowOf(latest()).getMessage().toString());
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File copy = new File(Environment.getExternalStorageDirectory(), "alice.pfx");
        // A copy with the .pfx ending, placed directly on external storage, is the file the later
        // searches are expected to find.
        java.nio.file.Files.copy(alice.toPath(), copy.toPath());
        importFirstFound(a, "wrong-pw");
        assertEquals("Could not read the certificate file " + copy.getPath() + ".", shadowOf(latest()).getMessage().toString());
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        a.importDialog.findViewById(R.id.negative_button).performClick(); // the search dialog stays open on errors
        importFirstFound(a, "alice-pw");
        assertEquals("This certificate is already installed.", shadowOf(latest()).getMessage().toString());
        assertEquals(1, app.getCertificateCount());

        // renew for a site whose certificate is no longer in the store opens and sends nothing
        site.put("p12file", new File(tmp.getRoot(), "gone.p12").getPath());
        RenewActivity r = start(RenewActivity.class, new Intent(app, RenewActivity.class).putExtra("siteID", 0));
        r.findViewById(R.id.apply).performClick();
        // isFinishing stays false, showing that RenewActivity did not close on Apply.
        assertFalse(r.isFinishing());
    }
}
