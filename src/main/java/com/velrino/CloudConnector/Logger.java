package com.velrino.CloudConnector;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Uniform way of logging throughout the application. There are methods for each log level,
 * all using the same log tag, and logcat output can be collected into files.
 * 
 */
public final class Logger {
    /**
     * All state is static. The single instance holds only enabled and maxLogSize.
     */
    private static Logger instance;
    /**
     * error and warn always reach logcat. This level only gates debug and verbose output.
     */
    private static int level = 0;   // 0 = info; 1 = debug; 2 = verbose
    private static boolean initialized = false;
    private static String logDirPath = "";
    private static File logDir;
    private static Thread collectorThread = null;
    private static LogcatCollector collector = null;

    /**
     * When logfile1.txt grows past this size (1 MiB), it is rotated to logfile2.txt.
     */
    private int maxLogSize = 1024*1024;
    private boolean enabled = true;

    private Logger() { }

    /**
     * Set logging level to "info" (0), "debug" (1) or "verbose" (2).
     * File logging is enabled for any level above 0.
     */
    public static void setLevel(final int level) {
        // Must follow init(), because setEnabled dereferences the instance.
        Logger.level = level;
        if (level > 0)
            setEnabled(true);
        else
            setEnabled(false);
    }

    /**
     * Kills logcat processes owned by this app's uid, so that a new collector is not writing
     * alongside an old one. It checks the ActivityManager list first and then scans /proc.
     */
    private static void killStaleLogcat(final Context context) {
        //
        // We have some stale logcat processes from a previous instance to clean up
        //

        // Use the ActivityManager API to get the list of processes
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = manager.getRunningAppProcesses();
        int uid = android.os.Process.myUid();
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            if (info.processName.equals("logcat") && (info.uid == uid))
                android.os.Process.killProcess(info.pid);
        }

        // Also scan the /proc filesystem
        File procDir = new File("/proc");
        // There are numeric directories within /proc for each running PID
        File[] candidates = procDir.listFiles(new NumericDirFilter());
        byte[] buf = new byte[256];

        for (File entry : candidates) {
            File statusFile = new File(entry.toString() + "/status");
            FileInputStream fis = null;
            int statusPid = 0;
            int statusUid = 0;

            try {
                fis = new FileInputStream(statusFile);
                fis.read(buf);
                // Newer kernels add Umask and Ngid lines; dropping them keeps Pid at [3], Uid at [6].
                String[] lines = new String(buf).replaceAll("(?m)^(Umask|Ngid):.*\n", "").split("\n");
                if (!lines[0].substring(6).equals("logcat"))
                    continue;
                String uidStr = lines[6].substring(5);
                // 9 is the tab character, so this keeps only the first uid field.
                statusUid = Integer.decode(uidStr.substring(0, uidStr.indexOf(9)));
                if (statusUid != uid)
                    continue;
                statusPid = Integer.decode(lines[3].substring(5));
                android.os.Process.killProcess(statusPid);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            } catch (IndexOutOfBoundsException e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Runs to completion only once, when external storage is mounted. Otherwise initialized stays
     * false and a later call tries again. The collector starts only if logging is enabled and none
     * is already running.
     */
    public static void init(final Context context, final int logLevel) {
        if (!initialized) {
            Logger logger = getInstance();

            if (logLevel > 0)
                logger.enabled = true;
            else
                logger.enabled = false;

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    Logger.error("Logger: failed to get external storage dir", null);
                } else {
                    logDirPath = new String(dir.toString() + "/AppLog/");
                    logDir = new File(logDirPath);
                    logDir.mkdirs();
                    if (logger.enabled) {
                        if (Logger.collectorThread == null) {
                            killStaleLogcat(context);
                            startCollector();
                        }
                    }
                    cleanOldLogs(context);
                    initialized = true;
                }
            } else {
                // Without initialization, writeToFile stays inactive. Messages still reach logcat.
                Logger.warn("Logger: external storage not mounted", null);
            }
        }
    }

    /**
     * Prints log line with "error" native Android log level with default tag.
     * 
     * @param msg Message for logging
     */
    public static void error(final String msg) {
        error(msg, null);
    }

    /**
     * Prints log line with "error" native Android log level with default tag.
     * 
     * @param msg Message for logging
     * @param e Throwable to log along with message
     */
    public static void error(final String msg, final Throwable e) {
        Log.e("NEMO", msg, e);
    }

    public static void setEnabled(final boolean enabled) {
        instance.enabled = enabled;
        if (enabled) {
            if (Logger.collectorThread == null)
                startCollector();
        } else {
            if (Logger.collectorThread != null) {
                stopCollector();
                Logger.collectorThread = null;
            }
        }
    }

    public static boolean isEnabled() {
        return instance.enabled;
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    private static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * Archive names are "logfile_" followed by a "d MMM yyyy HH-mm" stamp with underscores for
     * spaces. substring(8, length - 4) takes the stamp between the prefix and ".zip". Names that
     * fail to parse are logged and kept.
     */
    private static void cleanOldLogs(final Context context) {
        File dir = new File(context.getExternalFilesDir(null).toString());
        File[] archives = dir.listFiles(new LogArchiveFilter());
        SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy HH-mm");
        long now = System.currentTimeMillis();
        // 8,640,000 ms is 2.4 hours.
        long expire = 8640000L;   // age in ms after which archives are deleted

        for (File archive : archives) {
            boolean expired = false;

            String name = archive.getName();
            try {
                Date d = df.parse(name.substring(8, name.length() - 4).replace('_', ' '));
                if ((now - d.getTime()) > expire)
                    expired = true;
            } catch (ParseException e) {
                Logger.error("", e);
            }

            if (expired) {
                archive.delete();
            }
        }
    }

    /**
     * Prints log line with "info" native Android log level with default tag.
     * 
     * @param msg Message for logging
     */
    public static void info(final String msg) {
        info(msg, null);
    }

    /**
     * Prints log line with "info" native Android log level with default tag.
     * 
     * @param msg Message for logging
     * @param e Throwable to log along with message
     */
    public static void info(final String msg, final Throwable e) {
        Log.i("NEMO", msg, e);
    }

    /**
     * Prints log line with "warning" native Android log level with default tag.
     * 
     * @param msg Message for logging
     */
    public static void warn(final String msg) {
        warn(msg, null);
    }

    /**
     * Prints log line with "warning" native Android log level with default tag.
     * 
     * @param msg Message for logging
     * @param e Throwable to log along with message
     */
    public static void warn(final String msg, final Throwable e) {
        Log.w("NEMO", msg, e);
    }

    /**
     * Synchronized with stopCollector so that a start and a stop cannot interleave. Does nothing
     * if a collector is already running.
     */
    private static synchronized void startCollector() {
        if (Logger.collectorThread == null) {
            collector = new LogcatCollector();
            collectorThread = new Thread(collector, "LogcatCollector");
            collectorThread.start();
        }
    }


    /**
     * Prints log line with "debug" native Android log level with default tag.
     * Only logs when the log level is above 0.
     * 
     * @param msg Message for logging
     */
    public static void debug(final String msg) {
        debug(msg, null);
    }

    /**
     * Prints log line with "debug" native Android log level with default tag.
     * Only logs when the log level is above 0.
     * 
     * @param msg Message for logging
     * @param e Throwable to log along with message
     */
    public static void debug(final String msg, final Throwable e) {
        if (Logger.level > 0)
            Log.d("NEMO", msg, e);
    }

    /**
     * The field is cleared first so a later start can create a new collector. Destroying the
     * logcat process ends the stream, which lets run() leave its read loop. Interrupting alone
     * does not unblock a stream read.
     */
    private static synchronized void stopCollector() {
        if (Logger.collectorThread != null) {
            Thread t = Logger.collectorThread;
            Logger.collectorThread = null;
            t.interrupt();
            collector.stopProcess();
        }
    }

    /**
     * Prints log line with "verbose" native Android log level with default tag.
     * 
     * @param msg Message for logging
     */
    public static void verbose(final String msg) {
        if (level >= 2)
            Log.v("NEMO", msg, null);
    }

    /**
     * Writes log line to file in Android's external storage.
     * 
     * @param msg Message for logging
     */
    public static void writeToFile(final String msg) {

        // Skips writing when disabled, when not initialized or when storage is unmounted. Write
        // errors are swallowed so logging never throws.
        if (!instance.enabled)
            return;

        if (!initialized)
            return;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        String logPath = new String(logDirPath + "logfile1.txt");
        File logFile = new File(logPath);
        // Rotation keeps one previous file: the old logfile2 is deleted, logfile1 becomes
        // logfile2, and writing resumes in a new logfile1. At most about 2 MiB is kept.
        if (logFile.length() > instance.maxLogSize) {
            logPath = new String(logDirPath + "logfile2.txt");
            logFile = new File(logPath);
            logFile.delete();
            File file = new File(logDirPath + "logfile1.txt");
            file.renameTo(logFile);
            logFile = new File(logDirPath + "logfile1.txt");
        }

        try (FileWriter wr = new FileWriter(logFile, true)) {
            wr.append(msg);
            wr.append("\r\n");
            wr.flush();
        } catch (Exception e) {
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Cloning is refused so there is never a second instance.
        throw new CloneNotSupportedException();
    }
}
