/*
 * Prints a short build report under the label "appmanager-build": a build kind chosen from
 * SignatureState, then four more SignatureState values, one per line. Each value is read from
 * SignatureState's static methods at the moment dump runs.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

public class BuildInfoDiagnostic implements Dumpable {

  /**
   * Injector factory: both arguments are ignored and each call returns a new instance.
   */
  public static final BuildInfoDiagnostic createInstance(
      InjectionContext injectionContext, Object unused) {
    return new BuildInfoDiagnostic();
  }

  @Override
  public String getLabel() {
    return "appmanager-build";
  }

  @Override
  public void dump(IndentingPrintStream ps) {
    ps.print("  build: ");

    // Prints "debug" only when SignatureState.isEnabled() returns true, and "release" in every
    // other case.
    if (SignatureState.isEnabled()) {
      ps.print("debug");
    } else {
      ps.print("release");
    }
    ps.println();

    ps.println("  signature type  : " + SignatureState.getSignatureType());
    ps.println("  is old signature: " + SignatureState.isOldSignature());
    ps.println("  is modular      : " + SignatureState.isVerified());
    ps.println("  has breakpad    : " + SignatureState.isDebugMode());
  }
}
