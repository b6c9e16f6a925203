/*
 * Drives SendLogActivity as the main menu starts it and checks how it ends. The success test turns
 * on file logging with storage mounted, writes one error line and waits for it in logfile1.txt. It
 * then expects a chooser wrapping an ACTION_SEND of a zip whose logfile1.txt entry holds that
 * line. The error test expects the storage message when storage is not mounted, and the zip
 * failure message when logfile2.txt is a directory. In both cases the positive button finishes the
 * activity without starting anything.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest {

    private static SendLogActivity start() { // as MainHandler's menu starts it
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SendLogActivity.class, new Intent(app, SendLogActivity.class)).setup().get();
    }

    /**
     * Idles the main looper at most 200 times with 50 ms sleeps, about 10 seconds, stopping once
     * done holds; it never fails by itself, so callers assert afterwards.
     */
    private static void idleFor(java.util.function.BooleanSupplier done) throws Exception { // the zip runs off the UI thread
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++, Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theZippedLogFilesGoToTheShareChooser() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        Logger.init(app, app.getDebugLevel()); // as at the app's start, storage mounted: file logging on
        Logger.error("line for the zip");
        // The zip must find the line, so the test waits until the file contains it.
        LoggerTest.waitFor(new File(app.getExternalFilesDir(null), "AppLog/logfile1.txt"), "line for the zip");

        SendLogActivity activity = start();
        Intent[] started = new Intent[1];
        // The lambda stores the started intent while testing it, because getNextStartedActivity
        // removes it from the queue.
        idleFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri zipUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri holds a file path here, so it is opened directly as a zip.
        try (ZipFile zip = new ZipFile(zipUri.getPath())) {
            String text = new String(zip.getInputStream(zip.getEntry("logfile1.txt")).readAllBytes());
            // The entry text doubles as the failure message; the line must carry the E/NEMO tag
            // ahead of the logged text.
            assertTrue(text, text.contains("E/NEMO    (") && text.contains("line for the zip"));
        }
        assertTrue(activity.isFinishing());
    }

    private static void assertError(SendLogActivity activity, int message) throws Exception {
        // ProgressDialog is itself an AlertDialog, so the wait skips it while the zip runs and
        // stops at the first other alert.
        idleFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // logFile is set even when the activity ends in an error.
        assertNotNull(activity.logFile);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noStorageAndAFailedZipShowTheirErrors() throws Exception {
        // Storage has not been set mounted in this test yet, so the first start hits the storage
        // message.
        assertError(start(), R.string.msg_storage_unavailable_2131361905); // storage removed

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A directory with the second log file's name makes the zip fail.
        File unreadable = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "AppLog/logfile2.txt");
        unreadable.mkdirs(); // a directory where a log file should be
        try {
            // Cleared so that the latest alert belongs to the new activity, not the first one.
            ShadowAlertDialog.reset();
            assertError(start(), R.string.msg_zip_fail_2131361906);
        } finally {
            // Removed so the directory does not remain in the external files directory.
            unreadable.delete();
        }
    }
}
