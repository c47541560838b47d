/*
 * Sets a fixed target package for the shared web install activity and approves every install
 * without any check.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

public class IgliteLoggedOutWebInstallActivity extends WebInstallActivityV3 {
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
