/*
 * Binds the shared web install activity to a fixed target package and approves installs
 * unconditionally, so no link source or gate is consulted.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class FbliteWebInstallActivity extends WebInstallActivityV3 {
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
