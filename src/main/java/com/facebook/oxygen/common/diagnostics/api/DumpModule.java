package com.facebook.oxygen.common.diagnostics.api;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;

/**
 * Every printer it hands out writes nothing.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class DumpModule extends InjectionModule {
  /** Returns the default printer; the context and key are not used. */
  public static final StreamPrinter createPrinter(InjectionContext context, Object key) {
    // A new instance is returned on each call.
    return defaultPrinter();
  }

  static StreamPrinter defaultPrinter() {
    return new NoOpStreamPrinter();
  }
}
