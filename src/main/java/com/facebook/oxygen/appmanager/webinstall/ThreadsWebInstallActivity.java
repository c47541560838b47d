package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Web install activity for the Threads app.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ThreadsWebInstallActivity extends WebInstallActivityV3 {

  @Override
  protected void initTargetPackageName() {
    // Pins the install target to the Threads package for this entry point.
    this.targetPackageName = "com.instagram.barcelona";
  }

}
