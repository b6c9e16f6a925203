/*
 * Opens MainHandler with a sequence of cpcloudvpn view URIs in one test, keeping the same Service
 * binding across launches. A connect URI selects and shows the named site, and a real connect then
 * runs through connecting(). A disconnect URI brings the connector down. A URI with host and name
 * opens SiteCreateActivity carrying that URI. A connect to an unknown site ends in a dialog whose
 * neutral button cancels the activity.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainHandlerUriTest extends MainScreen {
    @Test
    public void cpcloudvpnUrisConnectDisconnectAndCreateSites() {
        site("office", "p", "Username and Password", "alice");
        site("lab", "r", "Challenge Response", "bob");
        // office is site 0 and lab site 1; site() leaves lab selected, so the URI must switch the
        // selection back to 0.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cpcloudvpn:///?connect&siteName=office")));
        assertEquals(0, host.app.getSelectedSite());
        assertEquals("office", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        type(R.id.editPassword, "alice-pass");
        main.findViewById(R.id.btnConnect).performClick();
        connecting();
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cpcloudvpn:///?disconnect&siteName=office")));
        // The disconnect runs on the Service's threads, so the status is polled rather than read
        // once.
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 10000);

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cpcloudvpn:///?host=vpn.example&name=new")));
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(SiteCreateActivity.class.getName(), create.getComponent().getClassName());
        // The whole incoming URI is passed on as a string extra, and its host query parameter
        // survives.
        assertEquals("vpn.example", Uri.parse(create.getStringExtra("siteCreationURI")).getQueryParameter("host"));

        // nowhere matches no saved site.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cpcloudvpn:///?connect&siteName=nowhere")));
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }
}
