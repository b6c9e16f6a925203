/*
 * Drives MainHandler through the helpers of MainScreen. Each test saves zero or one site with
 * site(), launches the activity and then reads views, fragments, menu clicks and started intents
 * through Robolectric shadows. launch and clickDialog idle the main looper after acting, so the
 * assertions see state after the screen has run its queued work. The last test calls
 * CloudSettingsHandler.onCloudSettingsFetched directly three times. It shows that the device-admin
 * request and the Service start each happen once, with MainHandler's static flags recording what
 * has been done.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainHandlerTest extends MainScreen {
    @Test
    public void noSiteShowsCreateSiteWhoseButtonOpensSiteCreation() {
        // With no site saved there is nothing to log in to, and the main container is expected to
        // hold CreateSiteFragment.
        launch();
        assertTrue(shown() instanceof CreateSiteFragment);
        main.findViewById(R.id.createNewSite).performClick();
        assertEquals(SiteCreateActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterBootReachesTheLoginAndTheSuspendedViewClosesToThePlainLogin() {
        // One password site, saved and selected; the launch extras mark the start as after a boot
        // and in the suspended view.
        site("office", "p", "Username and Password", "alice");
        launch(new Intent(host.app, MainHandler.class).putExtra("afterBoot", true).putExtra("isSuspendView", true));
        assertTrue(shown().getArguments().getBoolean("afterBoot"));
        // In the suspended view the name field shows the suspended text instead of the site name.
        assertEquals("VPN suspended", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        main.findViewById(R.id.btnDismiss).performClick();
        // A condition that holds at once makes waitFor idle the main looper exactly once, so the
        // work posted by the dismiss click runs before the checks.
        ServiceHost.waitFor(() -> true, 0);
        assertEquals("office", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.btnDismiss).getVisibility());
    }

    @Test
    public void theMenuOpensTheSitesCertificatesRenewLogsAndAboutScreens() {
        // The only site sits at index 0, which is the siteID the renew intent is expected to
        // carry.
        site("office", "c", "Certificate", "erin");
        launch();
        ShadowActivity s = shadowOf(main);
        int[] items = { R.id.menu_sites, R.id.menu_certificates, R.id.menu_renew, R.id.menu_send_logs, R.id.menu_about };
        Class<?>[] screens = { SiteListActivity.class, CertificateListActivity.class, RenewActivity.class,
                SendLogActivity.class, AboutActivity.class };
        // items and screens are parallel arrays: each menu click must start the screen at the same
        // index, taken from the queue of started activities in order.
        for (int i = 0; i < items.length; i++) {
            assertTrue(s.clickMenuItem(items[i]));
            Intent started = s.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The default -1 tells a missing extra apart from the expected 0.
            if (screens[i] == RenewActivity.class) assertEquals(0, started.getIntExtra("siteID", -1));
        }
    }

    @Test
    public void aboutShowsNameAndVersionAndOkCloses() {
        // Built on its own, without launch: the about screen shows its text in an AlertDialog as
        // soon as it is set up.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cloud Connector 1.0", shadowOf(d).getMessage().toString());
        // The positive button both closes the dialog and finishes the activity.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertTrue(about.isFinishing());
    }

    @Test
    public void cloudSettingsAskForDeviceAdminOnceThenApplyTheBlockOnce() {
        // Both cloud settings are on before launch, so the fetch callback has an admin request and
        // a block to apply.
        host.app.preferences.edit().putBoolean("cloudIsDeviceAdmin", true)
                .putBoolean("cloudBlockAppWhenDisconnected", true).commit();
        launch();
        // Clears the services started during launch, so only starts caused by the callbacks below
        // are seen.
        shadowOf(host.app).clearStartedServices();
        CloudSettingsHandler fetched = new CloudSettingsHandler(main);
        // The first SUCCESS asks for device admin through startActivityForResult but starts no
        // Service yet.
        fetched.onCloudSettingsFetched(FetchStatus.SUCCESS);
        Intent admin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(MainHandler.AdminReceiver.class.getName(), ((ComponentName)
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)).getClassName());
        assertTrue(MainHandler.deviceAdminActivated);
        assertNull(shadowOf(host.app).getNextStartedService());

        // CACHE_DONE applies the settings: cloudSettingsApplied turns true and the Service is
        // started once.
        fetched.onCloudSettingsFetched(FetchStatus.CACHE_DONE);
        assertTrue(MainHandler.cloudSettingsApplied);
        assertEquals(Service.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        // A further SUCCESS after both steps starts neither the admin request nor the Service
        // again, as the two nulls show.
        fetched.onCloudSettingsFetched(FetchStatus.SUCCESS);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
