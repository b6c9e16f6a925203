package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrino.stubs.ShadowVpnBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Reconnect (16) after a network change; in its own JVM, as the library's state is per process. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    private final ServiceHost host = new ServiceHost();

    private void network(int type) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(change);
    }

    @Test
    public void movingToWifiReconnectsTheSession() {
        host.connectAlice();
        ShadowVpnBuilder before = ShadowVpnBuilder.last;
        List<ConnectionState> seen = new ArrayList<>();
        host.connector.setStatusChangeListener(seen::add);
        network(ConnectivityManager.TYPE_MOBILE);
        network(ConnectivityManager.TYPE_WIFI);
        ServiceHost.waitFor(() -> seen.contains(ConnectionState.RECONNECTING)
                && host.connector.getStatus() == ConnectionState.CONNECTED, 20000);
        assertFalse(before == ShadowVpnBuilder.last);
        assertEquals(Arrays.asList("10.9.0.2/32"), ShadowVpnBuilder.last.addresses);
        assertTrue(host.connector.getExpiration() > 0);
    }
}
