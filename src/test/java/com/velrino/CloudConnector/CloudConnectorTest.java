/*
 * Checks how the app's CloudConnector handles requests to its VPN Service over a Messenger: a
 * request lost when the Service goes away, a debug level set while a request waits, and the rule
 * of one request at a time and none without a bound Service. Each test binds the connector by
 * building a ServiceHost, then polls with ServiceHost.waitFor because replies arrive
 * asynchronously. The static serviceMessenger outlives each test, so it is cleared before every
 * one.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudConnectorTest {

    /** The sandbox keeps statics between tests: the last test's Service must not stand in for this one's. */
    @Before
    public void unbound() {
        CloudConnector.serviceMessenger = null;
    }

    @Test
    public void aRequestLostWithTheServiceIsFailedAndTheRebindSendsAgain() {
        ServiceHost host = new ServiceHost();
        // Kept so the real binder can be handed back on rebind after the silent messenger replaces
        // it.
        Messenger service = CloudConnector.serviceMessenger;
        // the Service's process dies before it answers
        CloudConnector.serviceMessenger = new Messenger(new Handler(Looper.getMainLooper(), m -> true));
        VpnServiceTest.Reply lost = new VpnServiceTest.Reply();
        // true means the request was accepted and waits; its outcome arrives later through lost.
        assertTrue(host.connector.requestSync(lost, 1, 9, false, null));
        ComponentName name = new ComponentName(host.app, com.velrino.VPN.Service.class);
        // Losing the Service must fail the waiting request with sync_app_disconnected rather than
        // leave it hanging.
        host.connector.onServiceDisconnected(name);
        ServiceHost.waitFor(() -> lost.done, 20000);
        assertEquals(host.app.getString(R.string.sync_app_disconnected), lost.error);
        // The connector sends a debug level on binding, so pendingReply must clear before the next
        // request can go out.
        host.connector.onServiceConnected(name, service.getBinder());
        ServiceHost.waitFor(() -> host.connector.pendingReply == null, 20000); // the debug level sent at binding is answered
        assertTrue(host.request(9, false, null).ok);
    }

    @Test
    public void aDebugLevelSetWhileARequestWaitsLeavesItsCallerTheReply() {
        ServiceHost host = new ServiceHost();
        VpnServiceTest.Reply status = new VpnServiceTest.Reply();
        assertTrue(host.connector.requestSync(status, 1, 9, false, null));
        // setDebugLevel sends its own message while status still waits; its reply must not take
        // the place of status's.
        host.app.setDebugLevel(2);
        ServiceHost.waitFor(() -> status.done, 20000);
        assertTrue(status.ok);
    }

    @Test
    public void oneRequestAtATimeAndNoneWithoutTheService() {
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        // No ServiceHost has been built yet, so this connector has no Service bound.
        CloudConnector connector = app.getConnector();
        VpnServiceTest.Reply unbound = new VpnServiceTest.Reply();
        // Refused outright, and its callback is never called, as the check further down confirms.
        assertFalse(connector.requestSync(unbound, 1, 9, false, null));
        Object[] session = { "not called", "" };
        // The session request also fails, yet its listener is still told, with a null state.
        assertFalse(connector.requestSession((state, data) -> { session[0] = state; session[1] = data; }));
        ServiceHost.waitFor(() -> !"not called".equals(session[0]), 20000);
        assertNull(session[0]); // the session listener heard of the failure (sync_app_disconnected)
        assertFalse(unbound.done);

        // Built only for its side effect of binding the Service.
        new ServiceHost();
        assertTrue(connector.requestSession((state, data) -> session[0] = state));
        VpnServiceTest.Reply second = new VpnServiceTest.Reply();
        // While the session request is open, any other request is refused and its callback gets
        // sync_started as the error.
        assertFalse(connector.requestSync(second, 2, 9, false, null));
        ServiceHost.waitFor(() -> second.done && session[0] != null, 20000);
        assertEquals(app.getString(R.string.sync_started), second.error);
        assertEquals(ConnectionState.DISCONNECTED, session[0]);

        VpnServiceTest.Reply first = new VpnServiceTest.Reply();
        Bundle verify = new Bundle();
        verify.putString("host", "localhost");
        assertTrue(connector.requestSync(first, 1, 6, true, verify));
        // Once the session has answered, one request is accepted, and a second is refused while
        // the first waits.
        assertFalse(connector.requestSync(new VpnServiceTest.Reply(), 2, 9, false, null));
        ServiceHost.waitFor(() -> first.done, 20000);
        assertTrue(first.ok);
    }
}
