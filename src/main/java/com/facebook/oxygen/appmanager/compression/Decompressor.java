package com.facebook.oxygen.appmanager.compression;

import java.io.File;

/** Decompressor interface for decompressing files. */
public interface Decompressor {
  /**
   * The registry uses this as its key and lowercases lookups, so the name should be lowercase.
   */
  String getName();

  void decompress(File source, File destination, long decompressedSize);
}
