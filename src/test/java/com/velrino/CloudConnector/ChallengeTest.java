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
public class ChallengeTest extends ConnectFlow {
    @Test
    public void aChallengeIsAnsweredInTheCredentialsViewUntilConnected() {
        site("Challenge Response", "r", "bob");
        MainHandler m = main();
        m.findViewById(R.id.btnConnect).performClick();
        finish(connect(true));
        assertEquals("Enter the code shown on your token", text(m, R.id.txtChallenge));
        type(m, R.id.editPassword, "246810");
        m.findViewById(R.id.btnNext).performClick();
        ConnectingTaskActivity c = connect(false);
        finish(c);
        assertEquals(ConnectionState.CONNECTED, host.connector.getStatus());
    }

}
