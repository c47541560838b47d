/*
 * Collects the binding keys for compression components, all mapped to shared BindingIds values. It
 * also provides a typed lookup for the set of registered decompressors, which
 * CompressionRegistry.create passes to its constructor.
 */
package com.facebook.oxygen.appmanager.compression;

import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;

import java.util.Set;

public abstract class CompressionModule extends InjectionModule {
  @SuppressWarnings("unchecked")
  public static final Set<Decompressor> getDecompressors(InjectionContext injector) {
    return (Set<Decompressor>) InjectorRegistry.getInstance(
        CompressionIds.DECOMPRESSORS, injector, null);
  }

  public static final class CompressionIds {
    public static final int DECOMPRESSORS =
        BindingIds.BindingKeys.DECOMPRESSORS;
    public static final int COMPRESSION_REGISTRY =
        BindingIds.BindingKeys.COMPRESSION_REGISTRY;
    public static final int COMPRESSION_DEBUG_INFO =
        BindingIds.BindingKeys.COMPRESSION_DEBUG_INFO;
    public static final int COMPRESSION_KILL_SWITCH_PROVIDER =
        BindingIds.BindingKeys.COMPRESSION_KILL_SWITCH_PROVIDER;
    public static final int ZSTD_DECOMPRESSOR =
        BindingIds.BindingKeys.ZSTD_DECOMPRESSOR;
    public static final int ZSTD_NATIVE_LIBRARY =
        BindingIds.BindingKeys.ZSTD_NATIVE_LIBRARY;
  }
}
