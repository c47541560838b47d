/*
 * Sets a fixed target package for the shared web install activity and approves every install
 * without checks.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

public class InstagramWebInstallActivity extends WebInstallActivityV3 {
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
    return true;
  }
}
