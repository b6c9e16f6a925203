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
public class RootAndCaInstallTest extends ConnectFlow {
    @Test
    public void afterAConnectARootedDeviceIsWarnedAndOtherwiseTheCloudCaIsOfferedForInstall() throws Exception {
        site("Username and Password", "p", "alice");
        String pem = new String(Files.readAllBytes(Paths.get("stubs/nemo/ca-cert.pem")));
        host.app.certificateFile = pem;
        org.robolectric.shadows.ShadowBuild.setTags("test-keys"); // what RootChecker finds on a rooted build
        org.robolectric.util.ReflectionHelpers.setField(host.app, "secureFlag", com.velrino.CloudConnector.root.RootChecker.isRooted());
        host.app.getSharedPreferences("Nemo", 0).edit().putBoolean("cloudRootedDevice", true).commit();
        passwordConnect();
        android.app.NotificationManager nm = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.msgNoRoot),
                shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
        assertEquals(host.app.getString(R.string.msgNoRoot), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(installIntent());

        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.DISCONNECTED, 10000);
        host.app.getSharedPreferences("Nemo", 0).edit().putBoolean("cloudRootedDevice", false).commit();
        // a connect clears the cloud settings and asks them again: the cloud's answer (the CA) comes while the gateway works
        File fifo = pipeGateway();
        feed(fifo);
        type(main(), R.id.editPassword, "alice-pass");
        main.get().findViewById(R.id.btnConnect).performClick();
        ConnectingTaskActivity c = connect(true);
        ServiceHost.waitFor(() -> host.connector.getStatus() == ConnectionState.CONNECTING, 10000);
        host.app.certificateFile = pem;
        feed(fifo);
        finish(c);
        Intent install = installIntent();
        assertEquals(pem, new String(install.getByteArrayExtra(android.security.KeyChain.EXTRA_CERTIFICATE)));
        assertEquals("Cloud Connector SSL", install.getStringExtra(android.security.KeyChain.EXTRA_NAME));
    }

}
