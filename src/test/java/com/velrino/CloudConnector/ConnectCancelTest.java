package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

/** Each connecting test class runs in a JVM of its own: libnemo's state is per process. */
public class ConnectCancelTest extends ConnectFlow {
    @Test
    public void cancelOnTheProgressDialogSendsCancelAndEndsDisconnected() throws Exception {
        // the gateway answers when the test writes its settings into a pipe: once for VERIFY, then for CONNECT after Cancel
        File fifo = pipeGateway();
        Thread verify = feed(fifo);
        site("Username and Password", "p", "alice");
        MainHandler m = main();
        type(m, R.id.editPassword, "alice-pass");
        m.findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        verify.join();
        Dialog progress = c.dialog;
        progress.findViewById(R.id.btnProgressCancelId).performClick();
        assertEquals(m.getString(R.string.msgRequested), ((TextView) progress.findViewById(R.id.txtProgressMessageId)).getText().toString());
        assertEquals(View.GONE, progress.findViewById(R.id.btnProgressCancelId).getVisibility());
        ServiceHost.waitFor(() -> true, 0);
        feed(fifo);
        finish(c);
        assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("disconnect", -1));
        assertEquals(ConnectionState.DISCONNECTED, host.connector.getStatus());
    }

}
