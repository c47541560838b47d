package com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.flag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This is a dummy soft restricted mode component whose enabled state marks whether the app is in
 * soft restricted mode.
 */
public final class SoftRestrictedMode extends BroadcastReceiver {

  // This is a dummy component so we don't need any functionality inside this class other than
  // referencing it.
  // To change the state of this component so the app would be in soft restricted mode, enable this
  // component using PackageManager.setComponentEnabledSetting().
  @Override
  public void onReceive(Context context, Intent intent) {}
}
