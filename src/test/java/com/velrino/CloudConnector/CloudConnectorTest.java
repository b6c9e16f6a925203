package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudConnectorTest {

    @Test
    public void oneRequestAtATimeAndNoneWithoutTheService() {
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        CloudConnector connector = app.getLogger();
        VpnServiceTest.Reply unbound = new VpnServiceTest.Reply();
        assertFalse(connector.requestSync(unbound, 1, 9, false, null));
        Object[] session = { "not called", "" };
        assertFalse(connector.requestSession((state, data) -> { session[0] = state; session[1] = data; }));
        ServiceHost.waitFor(() -> !"not called".equals(session[0]), 20000);
        assertNull(session[0]); // the session listener heard of the failure (sync_app_disconnected)
        assertFalse(unbound.done);

        new ServiceHost();
        assertTrue(connector.requestSession((state, data) -> session[0] = state));
        VpnServiceTest.Reply second = new VpnServiceTest.Reply();
        assertFalse(connector.requestSync(second, 2, 9, false, null));
        ServiceHost.waitFor(() -> second.done && session[0] != null, 20000);
        assertEquals(app.getString(R.string.sync_started), second.error);
        assertEquals(ConnectionState.DISCONNECTED, session[0]);

        VpnServiceTest.Reply first = new VpnServiceTest.Reply();
        Bundle verify = new Bundle();
        verify.putString("host", "localhost");
        assertTrue(connector.requestSync(first, 1, 6, true, verify));
        assertFalse(connector.requestSync(new VpnServiceTest.Reply(), 2, 9, false, null));
        ServiceHost.waitFor(() -> first.done, 20000);
        assertTrue(first.ok);
    }
}
