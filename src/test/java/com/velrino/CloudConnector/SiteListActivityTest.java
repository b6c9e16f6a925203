/*
 * Tests the site list screen: listing sites and selecting the tapped one, sending a siteID extra
 * either to creation or to editing, and deleting a site through the per-row menu. The static
 * helpers reach the running ApplicationManager, add password sites with a fixed host and port, and
 * build the list activity. SiteCreateActivityTest reuses app() and addSites.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SiteListActivityTest {

    @org.junit.Before public void host() { new ServiceHost(); }

    static ApplicationManager app() {
        // The Robolectric application is the app's ApplicationManager, which holds the site list
        // and the selection.
        return (ApplicationManager) RuntimeEnvironment.getApplication();
    }

    static void addSites(String... names) {
        for (String name : names) {
            Map<String, String> site = new HashMap<>();
            site.put("name", name);
            site.put("host", "localhost");
            site.put("port", "443");
            site.put("auth", "p");
            site.put("authString", "Username and Password");
            site.put("user", "alice");
            site.put("tuntype", "kmp");
            app().addSite(site);
        }
    }

    /**
     * siteID -1 only lists the sites; the other values used below make the activity start another
     * screen at once.
     */
    static ActivityController<SiteListActivity> list(int siteID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteListActivity.class);
        intent.putExtra("siteID", siteID);
        return Robolectric.buildActivity(SiteListActivity.class, intent).setup();
    }

    static ListView listView(Activity a) {
        ListView lv = a.findViewById(R.id.listView_sites);
        // Robolectric does not lay views out by itself; without measure and layout the ListView
        // makes no child rows, so getChildAt(0) would find nothing to click.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 800);
        return lv;
    }

    @Test
    public void sitesAreListedAndTheTappedOneIsSelected() {
        addSites("office", "lab");
        app().setSelectedSite(0);
        SiteListActivity a = list(-1).get();
        ListView lv = listView(a);
        assertEquals(2, lv.getCount());
        assertTrue(shadowOf(lv).performItemClick(1));
        assertEquals(1, app().getSelectedSite());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void siteIdOpensCreationForTheCountAndEditingForAnExistingSite() {
        addSites("office");
        // With one site, siteID 1 equals the site count and opens creation in manual mode, while
        // siteID 0 names the existing site and opens editing with that id.
        Intent create = shadowOf(list(1).get()).getNextStartedActivityForResult().intent;
        assertEquals(SiteCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("manual", create.getStringExtra("sitecreationtype"));
        Intent edit = shadowOf(list(0).get()).getNextStartedActivityForResult().intent;
        assertEquals(EditSiteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("siteID", -1));
    }

    @Test
    public void theContextMenuDeletesASiteAfterConfirmation() {
        addSites("office", "lab");
        SiteListActivity a = list(-1).get();
        listView(a).getChildAt(0).findViewById(R.id.site_remove_btn).performClick();
        // Item 1 of the row's menu is Delete, which brings up a confirmation dialog naming the
        // site.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Delete
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_delete_site) + "\noffice",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only office is removed, lab moves to index 0, and the list screen stays open.
        assertEquals(1, app().getSiteCount());
        assertEquals("lab", app().getSite(0).get("name"));
        assertFalse(a.isFinishing());
    }
}
