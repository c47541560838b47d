/*
 * Gives the shared web install activity a fixed target package, and isInstallAllowed approves
 * every request regardless of the inherited linkSource value.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class IgliteRestrictedWebInstallActivity extends WebInstallActivityV3 {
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
