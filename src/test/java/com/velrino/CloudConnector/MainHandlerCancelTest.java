/*
 * Checks two ways a pending Challenge Response connect is ended from MainHandler: Cancel while
 * waiting, and the confirmed disconnect from the connected tabs.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainHandlerCancelTest extends MainScreen {
    @Test
    public void cancelOnTheChallengeAndCancelConnectFromTheStatusTabEndAPendingConnect() {
        site("lab", "r", "Challenge Response", "bob");
        launch();
        main.findViewById(R.id.btnConnect).performClick();
        connecting();
        main.findViewById(R.id.btnCancel).performClick();
        // Waits for both the disconnected state and the cleared pending reply, since the state
        // alone can change first.
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED
                && host.connector.pendingReply == null, 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnConnect).getVisibility());
        main.findViewById(R.id.btnConnect).performClick();
        connecting();
        assertEquals(ConnectionState.CONNECTING, host.connector.getStatus());
        launch(); // opened again (launcher, notification) while the gateway waits for the answer
        // While still CONNECTING, a new launch shows the connected tabs rather than the login.
        assertTrue(shown() instanceof ConnectedTabPagerFragment);
        main.findViewById(R.id.button_connect2).performClick();
        // The disconnect only takes effect after the confirmation dialog's positive button.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 10000);
        assertTrue(shown() instanceof AuthFragment);
    }
}
