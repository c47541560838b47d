package com.facebook.oxygen.appmanager.compression;

import com.facebook.inject.InjectionContext;
import com.facebook.soloader.NativeLibrary;
import com.google.common.collect.ImmutableList;

/** The ZSTD native library container. */
public class ZSTDNativeLibrary extends NativeLibrary {
  public static final ZSTDNativeLibrary create(InjectionContext injector, Object unused) {
    return new ZSTDNativeLibrary();
  }

  /**
   * Declares "zstd-jni" as the native library name. The static native decompress can run only once
   * that library is loaded.
   */
  public ZSTDNativeLibrary() {
    super(ImmutableList.of("zstd-jni"));
  }

  /**
   * Decompress the given file using ZSTD.
   *
   * @param source path to the source compressed file.
   * @param destination path to the target decompressed file.
   * @param decompressedSize decompressed size.
   */
  public static native void decompress(String source, String destination, long decompressedSize);
}
