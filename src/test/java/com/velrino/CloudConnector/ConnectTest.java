package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;

/** Each connecting test class runs in a JVM of its own: libnemo's state is per process. */
public class ConnectTest extends ConnectFlow {
    @Test
    public void connectFromTheCredentialsViewVerifiesAsksConsentConnectsAndShowsTheConnectedTabs() throws Exception {
        site("Username and Password", "p", "alice");
        MainHandler m = main();
        assertEquals("alice", text(m, R.id.editUsername));
        type(m, R.id.editPassword, "alice-pass");
        m.findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        assertNotNull(c.dialog); // the progress dialog of CONNECT, with its Cancel button
        assertEquals(m.getString(R.string.connecting_message), ((TextView) c.dialog.findViewById(R.id.txtProgressMessageId)).getText().toString());
        finish(c);
        assertEquals(-1, shadowOf(c).getResultIntent().getIntExtra("disconnect", -1));
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());

        // the status tab: state, host, user, and the times ticking each second
        assertEquals(m.getString(ConnectionState.CONNECTED.getStringResId()).toUpperCase(), text(m, R.id.connect_status_connect_state));
        assertEquals("localhost", text(m, R.id.connect_status_host_data));
        assertEquals("alice", text(m, R.id.connect_status_user));
        String elapsed = text(m, R.id.connect_status_connect_elapsed);
        assertTrue(text(m, R.id.connect_status_connect_remain).startsWith(m.getString(R.string.con_status_timeout) + " 07:59"));
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(elapsed, text(m, R.id.connect_status_connect_elapsed));

        // the details tab asks STATUS each second
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
        ServiceHost.waitFor(() -> "127.0.0.1".equals(text(m, R.id.peer)), 5000);
        assertEquals("10.9.0.2", text(m, R.id.omAddress));
        assertEquals("10.9.0.53", text(m, R.id.dns1));
        assertEquals("corp.example;lab.example", text(m, R.id.searchDomain));
        // a 20-byte packet from the system side of the interface is counted in the next STATUS
        new FileOutputStream(com.velrino.stubs.ShadowVpnBuilder.last.peer.getFileDescriptor())
                .write(new byte[] {0x45, 0, 0, 20, 0, 0, 0, 0, 64, 17, 0, 0, 10, 9, 0, 2, 10, 0, 0, 1});
        ServiceHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "1".equals(text(m, R.id.pktsout));
        }, 5000);
        assertEquals("20", text(m, R.id.bytesout));
    }

}
