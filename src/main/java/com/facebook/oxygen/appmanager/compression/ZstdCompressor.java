/*
 * Decompresses ZSTD files through the zstd-jni native library, which is obtained lazily from the
 * injector. The name it reports, "zstd", is the key CompressionRegistry uses to find it.
 */
package com.facebook.oxygen.appmanager.compression;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

import java.io.File;

/** Decompressor for ZSTD-compressed files. */
public class ZstdCompressor implements Decompressor {
  private final Provider<ZSTDNativeLibrary> nativeLibraryProvider;
  private InjectionContext injectionContext;

  public static final ZstdCompressor create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ZstdCompressor(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ZstdCompressor(InjectionContext injector) {
    this.nativeLibraryProvider =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ZSTD_NATIVE_LIBRARY,
            injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void decompress(File source, File destination, long decompressedSize) {
    // ensureLoaded runs before the native call, so the library is present before decompress is
    // invoked.
    nativeLibraryProvider.get().ensureLoaded();
    // The native method is static and is reached through the provided instance. It receives
    // absolute paths and the expected decompressed size.
    nativeLibraryProvider.get().decompress(
        source.getAbsolutePath(), destination.getAbsolutePath(), decompressedSize);
  }

  @Override
  public String getName() {
    // The name is already lower case, so it matches CompressionRegistry lookups after their
    // Locale.US lowercasing.
    return "zstd";
  }
}
