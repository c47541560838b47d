/*
 * Fixes the target package for the shared web install activity and lets isInstallAllowed return
 * true for every request.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

public class FbliteRestrictedWebInstallActivity extends WebInstallActivityV3 {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initViews() {
    packageName = "com.facebook.lite";
  }

  @Override
  protected boolean isInstallAllowed() {
    return true;
  }
}
