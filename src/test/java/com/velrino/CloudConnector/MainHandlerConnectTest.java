/*
 * Checks a password login from MainHandler end to end: the extras sent for the selected site, the
 * connected tabs, and a confirmed disconnect that brings back the login with no tabs.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainHandlerConnectTest extends MainScreen {
    @Test
    public void passwordLoginConnectsShowsTheTabsAndConfirmedDisconnectReturnsToLogin() {
        site("office", "p", "Username and Password", "alice");
        launch();
        assertTrue(shown() instanceof AuthFragment);
        assertEquals("alice", ((EditText) main.findViewById(R.id.editUsername)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.layoutPasscode).getVisibility());
        type(R.id.editPassword, "alice-pass");
        main.findViewById(R.id.btnConnect).performClick();
        Intent sent = connecting();
        // The only site added has siteID 0.
        assertEquals(0, sent.getIntExtra("siteID", -1));
        assertEquals("alice", sent.getStringExtra("user"));
        assertEquals("alice-pass", new String(sent.getCharArrayExtra("password")));

        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
        assertTrue(shown() instanceof ConnectedTabPagerFragment);
        // Being connected adds two action bar tabs, and the disconnect removes them, as the check
        // at the end shows.
        assertEquals(2, main.getActionBar().getTabCount());
        main.findViewById(R.id.button_connect2).performClick();
        // Disconnect needs the confirmation dialog's positive button.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits up to 10 s for the disconnected state before checking the screen.
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 10000);
        assertTrue(shown() instanceof AuthFragment);
        assertEquals(0, main.getActionBar().getTabCount());
    }
}
