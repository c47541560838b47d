/*
 * Narrows the shared web install activity to one fixed target package and approves an install only
 * when the inherited linkSource names one of three known entry points whose gate reports it
 * enabled. The gate comes from an injected provider and is fetched only after a matching entry
 * point.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateA;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class FB4ALoggedOutWebInstallActivity extends WebInstallActivityV3 {

  private final Provider<WebInstallGateA> entryPoints =
      InjectorRegistry.getProvider(BindingKeys.FB4A_LOGGED_OUT_WEB_INSTALL_GATE, this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initViews() {
    packageName = "com.facebook.katana";
  }

  @Override
  protected boolean isInstallAllowed() {
    //noinspection ConstantConditions
    if (linkSource == null) {
      return false;
    }

    // Checking for null first matters because a switch on a null String throws
    // NullPointerException.
    switch (linkSource) {
      case "entry_point_1":
        return entryPoints.get().isEntryPoint1Enabled();
      case "entry_point_2":
        return entryPoints.get().isEntryPoint2Enabled();
      case "entry_point_3":
        return entryPoints.get().isEntryPoint3Enabled();
    }
    // Any other value denies the install, for example "Entry_Point_1", since String cases match
    // exactly.
    return false;
  }
}
