/*
 * Gives the shared web install activity a fixed target package and approves installs
 * unconditionally, ignoring linkSource and consulting no gate at all.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class MessengerWebInstallActivity extends WebInstallActivityV3 {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initViews() {
    packageName = "com.facebook.orca";
  }

  @Override
  protected boolean isInstallAllowed() {
    return true;
  }
}
