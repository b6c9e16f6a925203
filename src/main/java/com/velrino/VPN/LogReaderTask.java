/*
 * Runnable that passes its stream to the static Service.readLogStream; the closing debug line is
 * logged only after that call returns.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.Logger;

import java.io.InputStream;

final class LogReaderTask implements Runnable {
    private InputStream stream;
    
    LogReaderTask(final InputStream stream) {
        this.stream = stream;
    }
    
    @Override
    public final void run() {
        Logger.debug("Log thread started");
        Service.readLogStream(this.stream);
        Logger.debug("Log thread is done");
    }
}
