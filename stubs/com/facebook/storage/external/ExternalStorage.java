// Stand-in for the maker's storage library: external storage access.
package com.facebook.storage.external;

import android.os.Environment;

import java.io.File;

/** Locations on shared (external) storage. */
public class ExternalStorage {

  /** The primary shared storage, for example {@code /sdcard}. */
  private static final int PRIMARY = 1;

  public static File getExternalStorageDir(int storage) {
    if (storage != PRIMARY) {
      throw new IllegalArgumentException("Unknown storage: " + storage);
    }
    return Environment.getExternalStorageDirectory();
  }
}
