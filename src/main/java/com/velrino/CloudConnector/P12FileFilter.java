package com.velrino.CloudConnector;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Simple filter to retrieve P12 file with certificate.
 */

final class P12FileFilter implements FilenameFilter {
   P12FileFilter() {}

   @Override
   public final boolean accept(final File file, final String fileName) {
      // The match is case-sensitive, so a name ending in ".P12" is rejected. The directory is
      // ignored.
      return fileName.endsWith(".p12");
   }
}
