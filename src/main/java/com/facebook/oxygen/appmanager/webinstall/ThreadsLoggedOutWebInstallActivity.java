/*
 * Points the shared version 3 web install flow at one fixed package and permits the install
 * unconditionally.
 */
package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Web install activity for the Threads app.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ThreadsLoggedOutWebInstallActivity extends WebInstallActivityV3 {

  @Override
  protected void initViews() {
    // This override only sets the target package; nothing else is set up here.
    this.packageName = "com.instagram.barcelona";
  }

  @Override
  protected boolean isInstallAllowed() {
    return true;
  }
}
