/*
 * Checks two paths into logfile1.txt. An uncaught exception on any thread is logged by the Service
 * with its stack trace and is still passed to the earlier default handler. A debug level set from
 * the app reaches the native library, whose own debug line comes into the same file. The test
 * swaps the default handler for one that records the throwable and restores the old one in
 * finally.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceLogTest {

    /**
     * A missing or unreadable file reads as empty, so polling can continue until the line appears.
     */
    private static String read(File f) {
        try { return new String(java.nio.file.Files.readAllBytes(f.toPath())); } catch (java.io.IOException e) { return ""; }
    }

    @Test
    public void theServiceWritesCrashesAndNativeLinesAtTheLevelSetFromTheApp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        File logFile = new File(app.getExternalFilesDir(null), "AppLog/logfile1.txt");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // Installed before the Service starts, so the crash logger set up later has this handler
        // to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            app.onCreate(); // started with storage mounted: file logging on
            new ServiceHost(); // Service.onCreate installs CrashLogger; binding sends debug level 1

            IllegalStateException crash = new IllegalStateException("tunnel reader crashed");
            // The thread dies from the exception, which goes to the default handler chain; join
            // makes that handoff finish before the checks.
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();
            assertSame(crash, passedOn[0]);
            String log = LoggerTest.waitFor(logFile, "\tat com.velrino.CloudConnector.ServiceLogTest.theService");
            // The log must hold the exception line and then a stack line from this test method,
            // each with E/NEMO, a pid in parentheses and CRLF endings.
            assertTrue(log, log.matches("(?s).*E/NEMO {4}\\( *\\d+\\): uncaughtException::thrown: java.lang.IllegalStateException: tunnel reader crashed\r\n"
                    + "[^\r]* E/NEMO {4}\\( *\\d+\\): \tat com.velrino.CloudConnector.ServiceLogTest.theService.*"));

            app.setDebugLevel(2); // SET_DEBUG: the Service hands the level to the native library,
            // whose debug line comes through the initLog pipe (LogReaderTask) into the file
            ServiceHost.waitFor(() -> read(logFile).contains("D nemo: setDebugLevel 2"), 10000);
            log = read(logFile);
            // The native line arrives with the D/NEMO tag in front of it.
            assertTrue(log, log.matches("(?s).* D/NEMO {4}\\( *\\d+\\): D nemo: setDebugLevel 2\r\n.*"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
