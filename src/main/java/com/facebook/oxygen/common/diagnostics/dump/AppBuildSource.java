/*
 * Prints one line reporting the app build as debug when FeatureFlags.isEnabled() is true and as
 * release otherwise, for example "  build: debug".
 */
package com.facebook.oxygen.common.diagnostics.dump;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.flags.FeatureFlags;

/** Diagnostics source dumping the app build configuration. */
public class AppBuildSource implements Dumpable {
  /**
   * Returns a new instance on every call; neither argument is used.
   */
  public static final AppBuildSource $ul_$xXXcom_facebook_oxygen_common_diagnostics_dump_AppBuildSource$xXXFACTORY_METHOD(
      InjectionContext $ul_injectionContext, Object unused) {
    return new AppBuildSource();
  }

  @Override
  public String getLabel() {
    return "app-build";
  }

  @Override
  public void dump(IndentingPrintStream output) {
    // The two leading spaces are part of the literal text, not added by the stream's indent.
    output.print("  build: ");
    if (FeatureFlags.isEnabled()) {
      output.print("debug");
    } else {
      output.print("release");
    }
    output.println();
  }
}
