/*
 * Accepts archive names such as "logfile_x.zip" for Logger.cleanOldLogs, so the live
 * "logfile1.txt" is never selected for deletion.
 */
package com.velrino.CloudConnector;

import java.io.File;
import java.io.FilenameFilter;

final class LogArchiveFilter implements FilenameFilter {
    
    LogArchiveFilter() {}

    @Override
    public final boolean accept(final File dir, final String filename) {
        
        return filename.startsWith("logfile_") && filename.endsWith(".zip");
    }

}
