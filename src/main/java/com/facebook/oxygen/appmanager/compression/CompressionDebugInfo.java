/*
 * Dumps the currently supported compression algorithms for diagnostics under the label
 * "compression". The registry is resolved through its provider at dump time, so the output
 * reflects the feature flag state at that moment.
 */
package com.facebook.oxygen.appmanager.compression;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

public class CompressionDebugInfo implements Dumpable {

  private final Provider<CompressionRegistry> registryProvider;
  private InjectionContext injectionContext;

  public static final CompressionDebugInfo create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new CompressionDebugInfo(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public CompressionDebugInfo(InjectionContext injector) {
    this.registryProvider =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.COMPRESSION_REGISTRY,
            injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void dump(IndentingPrintStream out) {
    out.println("Supported algorithms: ");
    // The indent added here is removed after the loop by the matching call, so later dumpables
    // print at the original level.
    out.increaseIndent(2);
    // When the compression flag is off, the registry returns an empty set and only the heading is
    // printed.
    CompressionRegistry registry = registryProvider.get();
    for (String algo : registry.getSupportedAlgorithms()) {
      out.println(algo);
    }
    out.decreaseIndent(2);
  }

  @Override
  public String getLabel() {
    return "compression";
  }
}
