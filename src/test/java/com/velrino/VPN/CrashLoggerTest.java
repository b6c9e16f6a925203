package com.velrino.VPN;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.velrino.CloudConnector.ApplicationManager;
import com.velrino.CloudConnector.LoggerTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

    @Test
    public void aCrashIsWrittenToTheLogFileAndPassedOnToTheHandlerBefore() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        app.onCreate(); // started with storage mounted: file logging on
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger()); // as Service.onCreate does
            IllegalStateException crash = new IllegalStateException("tunnel reader crashed");
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();
            assertSame(crash, passedOn[0]);
            String log = LoggerTest.waitFor(new File(app.getExternalFilesDir(null), "AppLog/logfile1.txt"),
                    "\tat com.velrino.VPN.CrashLoggerTest.aCrash");
            assertTrue(log, log.matches("(?s).*E/NEMO {4}\\( *\\d+\\): uncaughtException::thrown: java.lang.IllegalStateException: tunnel reader crashed\r\n"
                    + "[^\r]* E/NEMO {4}\\( *\\d+\\): \tat com.velrino.VPN.CrashLoggerTest.aCrash.*"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
