package com.facebook.oxygen.appmanager.installapi.gating;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.installapi.qeconfig.OxInstallApiQeFlag;

/**
 * The install API is on while the OxInstallApiQeFlag component is explicitly enabled; its
 * default (disabled in the manifest) counts as off.
 */
public class InstallApiGate {
  private final Context context;

  public static final InstallApiGate create(InjectionContext injector, Object unused) {
    return new InstallApiGate(ContextProviders.getApplicationContext(injector));
  }

  public InstallApiGate(Context context) {
    this.context = context;
  }

  public boolean isEnabled() {
    return context.getPackageManager().getComponentEnabledSetting(
            new ComponentName(context, OxInstallApiQeFlag.class))
        == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
  }
}
