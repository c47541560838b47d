/*
 * Points the shared web install activity at a fixed target package and approves every install
 * without checks.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

public class IgliteWebInstallActivity extends WebInstallActivityV3 {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initViews() {
    packageName = "com.instagram.lite";
  }

  @Override
  protected boolean isInstallAllowed() {
    return true;
  }
}
