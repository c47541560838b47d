/*
 * Sets a fixed target package for the shared web install activity, and isInstallAllowed approves
 * installs regardless of link source.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

public class FB4AWebInstallActivity extends WebInstallActivityV3 {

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
    return true;
  }
}
