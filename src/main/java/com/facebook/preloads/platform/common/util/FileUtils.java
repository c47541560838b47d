package com.facebook.preloads.platform.common.util;

import java.io.File;
import java.io.IOException;

/** File helpers. */
public final class FileUtils {

  private FileUtils() {}

  /** Whether the file lies inside the directory (or below it), after resolving both paths. */
  public static boolean isInDirectory(File file, File directory) {
    try {
      String dir = directory.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dir);
    } catch (IOException e) {
      return false;
    }
  }
}
