package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

/** Each connecting test class runs in a JVM of its own: libnemo's state is per process. */
public class ChallengeTest extends ConnectFlow {
    /** Connects bob's challenge-response site through a gateway with the line given added, until the challenge is shown. */
    private MainHandler challenged(String gatewayLine) throws Exception {
        File gw = File.createTempFile("gateway", ".txt");
        gatewayFile(gw, gatewayLine);
        gateway(gw.getPath());
        site("Challenge Response", "r", "bob");
        MainHandler m = main();
        m.findViewById(R.id.btnConnect).performClick();
        finish(connect(true));
        return m;
    }

    /** Types bob's answer and presses Next; returns the ConnectingTaskActivity that sends it. */
    private ConnectingTaskActivity answer(MainHandler m) {
        type(m, R.id.editPassword, "246810");
        m.findViewById(R.id.btnNext).performClick();
        return connect(false);
    }

    @Test
    public void aChallengeIsAnsweredInTheCredentialsViewAndTheFinalMessageShownBeforeTheResult() throws Exception {
        MainHandler m = challenged("final Welcome, bob");
        assertEquals("Enter the code shown on your token", text(m, R.id.txtChallenge));
        ConnectingTaskActivity c = answer(m);
        // the main thread takes each reply as it comes, as a device's does (the posted 99 request must go out before CONNECT's reply)
        for (long end = System.currentTimeMillis() + 20000; !Integer.valueOf(-99).equals(shadowOf(c).getLastShownDialogId()); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(c.isFinishing()); // the result waits for OK
        assertEquals("Welcome, bob", ((TextView) shadowOf(c).getDialogById(-99).findViewById(android.R.id.message)).getText().toString());
        press(c, -99, AlertDialog.BUTTON_POSITIVE);
        finish(c);
        assertEquals(-1, shadowOf(c).getResultIntent().getIntExtra("disconnect", -1));
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
    }

    @Test
    public void aShortChallengeStandsAfterThePinLabelAndTheAnswerGoesOutUnderTheUsersName() throws Exception {
        MainHandler m = challenged("challenge 1234");
        assertEquals(m.getString(R.string.Pin_code) + " 1234", text(m, R.id.editUsername));
        ConnectingTaskActivity c = answer(m);
        assertEquals("bob", c.getIntent().getStringExtra("user"));
        finish(c);
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
    }

}
