/*
 * Accepts names that Integer.decode can parse, such as "1234", so Logger lists only the
 * per-process /proc entries; "self" is rejected.
 */
package com.velrino.CloudConnector;

import java.io.File;
import java.io.FilenameFilter;

final class NumericDirFilter implements FilenameFilter {
    
    NumericDirFilter() {}

    @Override
    public final boolean accept(File dir, String filename) {

        boolean res = false;

        try {
            Integer.decode(filename);
            res = true;
        } catch (NumberFormatException e) {}

        return res;
    }

}
