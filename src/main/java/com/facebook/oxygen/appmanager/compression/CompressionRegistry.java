/*
 * Indexes the injected decompressors by their names and gates every query behind the
 * "appmanager_compression_support_switch_v3" flag. getSupportedAlgorithms is the single gate:
 * isSupported builds on it, and getDecompressor builds on isSupported. When the flag is off, no
 * algorithm is reported and no decompressor is returned, even though the map stays filled. The
 * flag is read on every call, so a change takes effect without rebuilding the registry.
 */
package com.facebook.oxygen.appmanager.compression;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CompressionRegistry {

  private final Provider<FeatureFlags> killSwitches;
  private InjectionContext injectionContext;
  private final Map<String, Decompressor> compressorsByName;

  public static final CompressionRegistry create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new CompressionRegistry(
          injector,
          CompressionModule.getDecompressors(
              injector));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public CompressionRegistry(InjectionContext injector, Set<Decompressor> compressors) {
    this.killSwitches =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.FEATURE_FLAGS,
            injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
    compressorsByName = Maps.newHashMap();
    // Names are stored as the decompressors return them. If two share a name, the one iterated
    // later replaces the earlier.
    for (Decompressor compressor : compressors) {
      compressorsByName.put(compressor.getName(), compressor);
    }
  }

  public Set<String> getSupportedAlgorithms() {
    if (!killSwitches.get().isEnabled("appmanager_compression_support_switch_v3")) {
      // A new empty set is returned while the flag is off.
      return Sets.newHashSet();
    }

    return compressorsByName.keySet();
  }

  /**
   * The name is lowercased with Locale.US before the lookup. For example, "ZSTD" becomes "zstd"
   * and matches ZstdCompressor. Only names registered in lower case can match, and a null argument
   * throws a NullPointerException.
   */
  public boolean isSupported(String compression) {
    return getSupportedAlgorithms().contains(compression.toLowerCase(Locale.US));
  }

  /**
   * Returns null when the flag is off or the name is unknown. Otherwise it returns the
   * decompressor for the lowercased name.
   */
  public Decompressor getDecompressor(String compression) {
    if (!isSupported(compression)) {
      return null;
    }
    return compressorsByName.get(compression.toLowerCase(Locale.US));
  }
}
