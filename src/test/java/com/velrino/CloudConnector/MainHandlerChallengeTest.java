/*
 * Checks that a Challenge Response connect returns to the login with the gateway's challenge text,
 * and that the answer typed there completes the connect.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainHandlerChallengeTest extends MainScreen {
    @Test
    public void aChallengeComesBackToTheLoginWhoseAnswerConnects() {
        site("lab", "r", "Challenge Response", "bob");
        launch();
        // This auth type hides the password row on the first login.
        assertEquals(View.GONE, main.findViewById(R.id.layoutPassword).getVisibility());
        main.findViewById(R.id.btnConnect).performClick();
        connecting();
        TextView challenge = main.findViewById(R.id.txtChallenge);
        assertEquals("Enter the code shown on your token", challenge.getText().toString());
        // The answer goes into the password field shown with the challenge.
        type(R.id.editPassword, "246810");
        main.findViewById(R.id.btnNext).performClick();
        Intent sent = connecting();
        // The answer is sent in the "response" extra, not in "password".
        assertEquals("246810", new String(sent.getCharArrayExtra("response")));
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
        assertTrue(shown() instanceof ConnectedTabPagerFragment);
    }
}
