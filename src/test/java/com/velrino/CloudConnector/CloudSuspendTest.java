/*
 * Drives CloudSuspendActivity while alice is connected through a ServiceHost: a preset choice
 * disconnects and records a suspend time, and a wrong code is refused with the session kept up.
 * Before each test the session is connected and the Nemo preferences get ",5,120" as the suspend
 * time options the activity lists as radio choices. open builds the activity from an intent and
 * idles the main looper so posted work has run before any check.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudSuspendTest {
    private final ServiceHost host = new ServiceHost();
    private final ApplicationManager app = host.app;

    @Before
    public void connected() {
        host.connectAlice();
        // commit() writes synchronously, so the activity opened next reads these options.
        app.getSharedPreferences("Nemo", Context.MODE_PRIVATE).edit()
                .putString("cloudSuspendTimeOptions", ",5,120").commit();
    }

    private CloudSuspendActivity open(Intent intent) {
        CloudSuspendActivity activity = Robolectric.buildActivity(CloudSuspendActivity.class, intent).setup().get();
        // Lets the activity's posted work finish before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPresetSuspendDisconnectsAndSuspendsForItsTime() {
        CloudSuspendActivity activity = open(new Intent(app, CloudSuspendActivity.class));
        RadioGroup choices = activity.findViewById(R.id.cc_suspend_choices);
        // One button per value after the leading comma, 5 and 120, plus the code choice: three in
        // all.
        assertEquals(3, choices.getChildCount()); // 5 minutes, 2 hours, a code
        RadioButton twoHours = (RadioButton) choices.getChildAt(1);
        // 120 minutes appear as "2 HOURS".
        assertEquals("2 HOURS", twoHours.getText().toString());
        twoHours.performClick();
        activity.findViewById(R.id.cc_suspend_v_button).performClick();

        // The confirm dialog is the latest one shown; only its positive button goes on with the
        // suspend.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the Service answers the DISCONNECT (10) and the session ends
        ServiceHost.waitFor(() -> host.connector.syncCallback == null && host.connector.getStatus() == ConnectionState.DISCONNECTED, 20000);
        assertEquals(ServiceStateId.DISCONNECTED.ordinal(), host.request(9, false, null).data.getInt("status"));
        // The chosen value, 120, is stored as cloudSuspendTime.
        assertEquals(120, app.getSharedPreferences("Nemo", Context.MODE_PRIVATE).getInt("cloudSuspendTime", 0));
        assertTrue(app.isSuspended());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongCodeIsRefusedAndBackIsHeldForADeviceAdmin() {
        CloudSuspendActivity activity = open(new Intent(app, CloudSuspendActivity.class));
        RadioGroup choices = activity.findViewById(R.id.cc_suspend_choices);
        EditText code = activity.findViewById(R.id.cc_suspend_code);
        // The code field stays disabled until the code choice is picked.
        assertFalse(code.isEnabled());
        choices.getChildAt(2).performClick(); // a code
        assertTrue(code.isEnabled());
        code.setText("00000000");
        activity.findViewById(R.id.cc_suspend_v_button).performClick();

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cc_suspend_code_mismatch),
                shadowOf(error).getMessage().toString());
        // The mismatch clears the field for another try.
        assertEquals("", code.getText().toString());
        // nothing else was pending, and the session is still up
        assertEquals(ServiceStateId.CONNECTED.ordinal(), host.request(9, false, null).data.getInt("status"));
        assertFalse(app.isSuspended());

        // shown over a blocked app on a device-admin device, back does not leave
        app.getSharedPreferences("Nemo", Context.MODE_PRIVATE).edit().putBoolean("cloudIsDeviceAdmin", true).commit();
        // isSuspendView opens the activity as the view shown over a blocked app; with
        // cloudIsDeviceAdmin true, back must leave it open.
        CloudSuspendActivity blocking = open(new Intent(app, CloudSuspendActivity.class).putExtra("isSuspendView", true));
        blocking.onBackPressed();
        assertFalse(blocking.isFinishing());
    }
}
