/*
 * Runs two password connects through ConnectFlow to check what follows a connect. With the build
 * tagged test-keys and the cloudRootedDevice preference set, the connect ends in the no-root
 * notification and toast, no CA install is offered, and the connector is then seen DISCONNECTED.
 * With the preference cleared, the CA PEM is set again while the connect runs on a held gateway
 * pipe. Afterwards an install intent carries that PEM and a fixed name.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Each connecting test class runs in a JVM of its own: libnemo's state is per process. */
public class RootAndCaInstallTest extends ConnectFlow {
    @Test
    public void afterAConnectARootedDeviceIsWarnedAndOtherwiseTheCloudCaIsOfferedForInstall() throws Exception {
        site("Username and Password", "p", "alice");
        String pem = new String(Files.readAllBytes(Paths.get("stubs/nemo/ca-cert.pem")));
        // certificateFile holds the CA as PEM text, read from the stubs directory.
        host.app.certificateFile = pem;
        org.robolectric.shadows.ShadowBuild.setTags("test-keys"); // what RootChecker finds on a rooted build
        // secureFlag is set from RootChecker's own answer while the test-keys tag is in place.
        org.robolectric.util.ReflectionHelpers.setField(host.app, "secureFlag", com.velrino.CloudConnector.root.RootChecker.isRooted());
        host.app.getSharedPreferences("Nemo", 0).edit().putBoolean("cloudRootedDevice", true).commit();
        passwordConnect();
        android.app.NotificationManager nm = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.msgNoRoot),
                shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
        assertEquals(host.app.getString(R.string.msgNoRoot), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // On a rooted device no install intent follows.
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
        // Set only once the status is CONNECTING, so the value lands after the connect's clear and
        // before the gateway is fed.
        host.app.certificateFile = pem;
        feed(fifo);
        finish(c);
        Intent install = installIntent();
        // The intent carries the PEM bytes unchanged and the name KeyChain shows for the
        // certificate.
        assertEquals(pem, new String(install.getByteArrayExtra(android.security.KeyChain.EXTRA_CERTIFICATE)));
        assertEquals("Cloud Connector SSL", install.getStringExtra(android.security.KeyChain.EXTRA_NAME));
    }

}
