/*
 * Limits the shared web install activity to one target package and permits installing only when
 * linkSource matches one of five entry points and that entry point's injected gate is enabled. The
 * gate provider is queried only after a match.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateC;

public class InstagramLoggedOutWebInstallActivity extends WebInstallActivityV3 {

  /**
   * Resolved while the activity instance is constructed. Each check calls get() again rather than
   * keeping the gate.
   */
  private final Provider<WebInstallGateC> entryPoints =
      InjectorRegistry.getProvider(BindingKeys.INSTAGRAM_LOGGED_OUT_WEB_INSTALL_GATE, this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initViews() {
    packageName = "com.instagram.android";
  }

  @Override
  protected boolean isInstallAllowed() {
    //noinspection ConstantConditions
    if (linkSource == null) {
      return false;
    }

    switch (linkSource) {
      case "entry_point_1":
        return entryPoints.get().isEntryPoint1Enabled();
      case "entry_point_2":
        return entryPoints.get().isEntryPoint2Enabled();
      case "entry_point_3":
        return entryPoints.get().isEntryPoint3Enabled();
      case "entry_point_4":
        return entryPoints.get().isEntryPoint4Enabled();
      case "entry_point_5":
        return entryPoints.get().isEntryPoint5Enabled();
    }
    // A source outside the five cases, such as "entry_point_6", denies the install.
    return false;
  }
}
