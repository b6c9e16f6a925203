package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
