/*
 * Tests reconnects set off by connectivity broadcasts, against a Service already connected through
 * ServiceHost.connectAlice. network() builds a CONNECTIVITY_ACTION broadcast with a shadow
 * NetworkInfo of the given type and state. Mobile up followed by wifi up makes the connector pass
 * through RECONNECTING back to CONNECTED with a new VPN builder. The second test holds the
 * reconnect on a pipe from ConnectFlow to show that a cancel (11) and a VERIFY (6) sent during it
 * are refused. It then lets the reconnect finish and points the gateway back to its default file.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.velrino.stubs.ShadowVpnBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Reconnect (16) after a network change, and the user ending one; in its own JVM, as the library's state is per process. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest extends MainScreen {

    /**
     * type is a ConnectivityManager network type; up picks CONNECTED for both the detailed and the
     * plain state, otherwise DISCONNECTED.
     */
    private void network(int type, boolean up) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(change);
    }

    @Test
    public void aNetworkChangeReconnectsAndTheUserCanEndAReconnect() {
        host.connectAlice();
        // Kept to show that the reconnect builds a new VPN interface rather than reusing this one.
        ShadowVpnBuilder before = ShadowVpnBuilder.last;
        List<ConnectionState> seen = new ArrayList<>();
        // The listener records every status change, so a RECONNECTING that passes between polls is
        // not missed.
        host.connector.setStatusChangeListener(seen::add);
        network(ConnectivityManager.TYPE_MOBILE, true);
        network(ConnectivityManager.TYPE_WIFI, true);
        ServiceHost.waitFor(() -> seen.contains(ConnectionState.RECONNECTING)
                && host.connector.getStatus() == ConnectionState.CONNECTED, 20000);
        assertFalse(before == ShadowVpnBuilder.last);
        assertEquals(Arrays.asList("10.9.0.2/32"), ShadowVpnBuilder.last.addresses);
        assertTrue(host.connector.getExpiration() > 0);

        // the connected view's button ends a reconnect: its dialog's Yes disconnects
        launch();
        // Wifi going down leaves mobile, which starts another reconnect.
        network(ConnectivityManager.TYPE_WIFI, false); // back to mobile
        long end = System.currentTimeMillis() + 20000;
        // Runs one main-looper task at a time so the loop stops right at RECONNECTING, before
        // later replies can move the status on; waitFor would idle the whole queue.
        while (host.connector.getStatus() != ConnectionState.RECONNECTING) { // one reply at a time
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // During a reconnect button_connect2 asks for confirmation; Yes disconnects, and the
        // screen returns to AuthFragment.
        main.findViewById(R.id.button_connect2).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 20000);
        assertTrue(shown() instanceof AuthFragment);
    }

    @Test
    public void aCancelDuringAReconnectIsRefusedAndTheReconnectStaysTheServicesRequest() throws Exception {
        host.connectAlice();
        File fifo = ConnectFlow.pipeGateway(); // the reconnect waits here for the gateway
        network(ConnectivityManager.TYPE_MOBILE, true);
        network(ConnectivityManager.TYPE_WIFI, true);
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.RECONNECTING, 20000);
        // The one-element array lets the handler lambda hand the reply out. Message.obtain(m)
        // copies it because the looper recycles m after handling it.
        Message[] refused = { null };
        // Request 11 with arg1 1, replying to a handler on the main looper, the same looper
        // waitFor idles.
        Message cancel = Message.obtain(null, 11);
        cancel.arg1 = 1;
        cancel.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> { refused[0] = Message.obtain(m); return true; }));
        CloudConnector.serviceMessenger.send(cancel);
        ServiceHost.waitFor(() -> refused[0] != null, 20000);
        // arg2 0 marks the cancel as refused.
        assertEquals(0, refused[0].arg2);
        VpnServiceTest.Reply verify = new VpnServiceTest.Reply();
        Bundle gateway = new Bundle();
        gateway.putString("host", "localhost");
        // A VERIFY (6) sent while the reconnect runs is accepted for sending but answered with the
        // REQUEST_IN_PROGRESS error.
        assertTrue(host.connector.requestSync(verify, 1, 6, true, gateway));
        ServiceHost.waitFor(() -> verify.done, 20000);
        assertEquals(host.app.getString(R.string.REQUEST_IN_PROGRESS), verify.error);
        // Feeding the pipe lets the held reconnect go on; join waits for the feed to finish.
        ConnectFlow.feed(fifo).join();
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.CONNECTED, 20000);
        // Points the gateway back at its default file, so it no longer reads the pipe.
        ConnectFlow.gateway(new File("stubs/nemo/gateway.txt").getAbsolutePath());
    }
}
