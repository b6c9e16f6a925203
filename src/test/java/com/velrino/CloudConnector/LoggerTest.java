/*
 * Checks the app's file logging as onCreate sets it up with external storage mounted and the
 * default debug level 1. Start-up kills a logcat left running under the app's uid, deletes an
 * expired zip archive while keeping a recent one, rotates an oversized logfile1.txt to
 * logfile2.txt, and starts a logcat collector that writes app lines into AppLog/logfile1.txt.
 * setDebugLevel(0) then ends that logcat. logcats() counts this JVM's logcat children, and
 * waitFor() polls the log file.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** Waits for the logcat collector to bring text into the file; returns the file's text. */
    public static String waitFor(File file, String text) throws Exception {
        String log = "";
        // Polls up to 200 times, 50 ms apart (about 10 s), rereading the whole file; a file not
        // yet created counts as empty.
        for (int i = 0; i < 200 && !log.contains(text); i++, Thread.sleep(50))
            log = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        assertTrue(text + " not in " + file, log.contains(text));
        return log;
    }

    private static long logcats() { // this JVM's child processes named logcat
        // Reads each child's /proc/<pid>/comm; a child that exits mid-check throws and is counted
        // as not logcat.
        return ProcessHandle.current().children().filter(p -> {
            try { return Files.readString(Paths.get("/proc/" + p.pid() + "/comm")).trim().equals("logcat"); }
            catch (Exception e) { return false; }
        }).count();
    }

    private static File archive(File dir, long time) throws Exception {
        // The formatted time has its spaces replaced by underscores, giving day, month
        // abbreviation, year and hour-minute joined by "_" before ".zip".
        File f = new File(dir, "logfile_" + new SimpleDateFormat("d MMM yyyy HH-mm").format(new Date(time)).replace(' ', '_') + ".zip");
        // Both archives get a current modification time, so only their names tell their ages
        // apart.
        f.createNewFile();
        return f;
    }

    @Test
    public void appLinesGoThroughLogcatIntoTheRotatedLogFileUntilTheLevelIsZero() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        File files = app.getExternalFilesDir(null), dir = new File(files, "AppLog");
        dir.mkdirs();
        // Three hours old versus one hour old: the first is expected to be deleted and the second
        // kept.
        File expired = archive(files, System.currentTimeMillis() - 3 * 3600_000L);
        File recent = archive(files, System.currentTimeMillis() - 3600_000L);
        // 1 MiB + 1 = 1048577 bytes, just over the rotation size.
        byte[] full = new byte[1024 * 1024 + 1];
        Files.write(new File(dir, "logfile1.txt").toPath(), full);
        Process stale = new ProcessBuilder("logcat").start(); // left behind by an earlier run
        // Sets the shadow's uid to the owner of this process, so the stale logcat counts as the
        // app's own.
        ShadowProcess.setUid((Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));

        app.onCreate(); // the next start, storage mounted, debug level 1 by default
        assertTrue(ShadowProcess.wasKilled((int) stale.pid()));
        stale.destroy(); // what killProcess does on a device
        // Waiting for the exit keeps the killed logcat out of the count at the one-collector
        // check.
        stale.waitFor();
        assertFalse(expired.exists());
        assertTrue(recent.exists());

        Logger.info("written to the file"); // debug lines wait for the level the Service is sent
        String log = waitFor(new File(dir, "logfile1.txt"), "written to the file");
        // Expects month-day, time with milliseconds, the I/NEMO tag with padding, the pid in
        // parentheses, the text, and a CRLF ending.
        assertTrue(log, log.matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/NEMO {4}\\( *\\d+\\): written to the file\r\n.*"));
        assertEquals(full.length, new File(dir, "logfile2.txt").length()); // rotated past 1 MiB
        // Only the collector's logcat is left running, because the stale one was killed.
        assertEquals(1, logcats());

        app.setDebugLevel(0); // file logging off: the collector's logcat ends
        // Polls up to 100 times, 50 ms apart (about 5 s), for the collector's logcat to exit.
        for (int i = 0; i < 100 && logcats() > 0; i++) Thread.sleep(50);
        assertEquals(0, logcats());
    }
}
