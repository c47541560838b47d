package com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.flag;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class SoftRestrictedModeChecker {

  // checks whether the dummy soft restricted mode component is enabled or not
  public static boolean isEnabled(Context context) {
    ComponentName componentName = new ComponentName(context, SoftRestrictedMode.class);
    // Returns false when there is no package manager. The default state also counts as off, since
    // only an explicit ENABLED state passes.
    return context.getPackageManager() != null
        && context.getPackageManager().getComponentEnabledSetting(componentName)
            == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
  }
}
