package com.velrino.CloudConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs logcat as a child process and appends each line through Logger.writeToFile until the stream
 * ends or stopProcess is called.
 */
public final class LogcatCollector implements Runnable {
    private int lineCount = 0;
    private Process process = null;

    public LogcatCollector() {
    }

    public final synchronized void stopProcess() {

        if (this.process != null) {
            this.process.destroy();
            this.process = null;
        }
    }

    @Override
    public final void run() {
        InputStream logcat;
        try {
            // Captures the app's NEMO tag at every level and a few system tags at the listed
            // levels. Other output is filtered by the trailing rules. A stop (Logger's interrupt,
            // then stopProcess) that comes before logcat is started leaves nothing to start.
            synchronized (this) {
                if (Thread.currentThread().isInterrupted())
                    return;
                this.process = Runtime.getRuntime().exec(
                        "logcat -v time NEMO:V AndroidRuntime:E dalvikvm:E DhcpStateMachine:E " +
                        "WifiStateMachine:E VpnJni:D Vpn:I *:W *:S");
                logcat = this.process.getInputStream();
            }
        } catch (IOException e) {
            Logger.writeToFile("Can't start logcat");
            return;
        }

        Logger.debug("Log collector started");

        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(logcat), 1024);
            while (true) {
                // Read the log from logcat
                String line = br.readLine();
                // readLine returns null at end of stream, which also happens once stopProcess
                // destroys logcat.
                if (line == null)
                    break;
                Logger.writeToFile(line);
                lineCount++;
            }
        } catch (IOException e) {
            Logger.error("Error reading from process logcat", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }

            // Destroys logcat on every exit path so no child process outlives the collector.
            stopProcess();
        }

        Logger.debug("Log collector stopped");
    }
}
