package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 
 * A class that catches all the uncaught exceptions thrown from any thread.
 * By implementing the UncaughtExceptionHandler interface we are able to handle the crash that occurred.
 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler 
{

    private Thread.UncaughtExceptionHandler defaultHandler = null;


    public CrashLogger()
    {
        // Keeps the default handler that is current at construction, and crashes are forwarded to
        // it after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    /**
     * true implementation of the interface, the thread that got an exception is 
     * passed as a parameter, along with the throwable 
     */
    @Override
	public final void uncaughtException(Thread thread, Throwable ex)
    {
    	StringWriter stringStacktrace = new StringWriter();
    	PrintWriter writerStacktrace = new PrintWriter(stringStacktrace);
    	ex.printStackTrace(writerStacktrace);
    	String stack = stringStacktrace.toString();
    	writerStacktrace.close();
    	// Logs first, so the trace is recorded even if forwarding ends the process.
    	Logger.error("uncaughtException::thrown: " + stack);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
    
}
