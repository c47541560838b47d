/*
 * During low-priority initialization, keeps the TritiumCallbackReceiver component's enabled
 * setting in line with PreloadSdkChecker.isTritiumSdk. It enables the component when the SDK is
 * reported and the component is not enabled, and disables it when the component is enabled but the
 * SDK is not reported. When the two already agree, nothing is written, so repeated runs change
 * nothing.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.installer.tritium.preload.PreloadSdkChecker;
import com.facebook.oxygen.appmanager.installer.tritium.preload.TritiumModule;
import com.facebook.oxygen.common.init.LowPriorityInitializer;

public class TritiumReceiverToggler implements LowPriorityInitializer {
  private InjectionContext injector;

  public static final TritiumReceiverToggler create(InjectionContext parentInjector, Object ignore) {
    return new TritiumReceiverToggler(parentInjector);
  }

  public TritiumReceiverToggler(InjectionContext injectionContext) {
    this.injector = new InjectionContext(3, injectionContext);
  }

  @Override
  public void run() {
    ComponentName component = new ComponentName((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this.injector), TritiumCallbackReceiver.class);
    // Only state 1, PackageManager's explicit enabled state, counts as enabled. The default state
    // 0 counts as not enabled, so a receiver left at its manifest default is enabled explicitly
    // once the SDK is present.
    int componentState = ((PackageManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector)).getComponentEnabledSetting(component);
    boolean isEnabled = false;
    if (componentState == 1) {
      isEnabled = true;
    }
    // Writes state 1 (enabled) or 2 (disabled) with flag 1, DONT_KILL_APP, so the change does not
    // stop the app's process. isTritiumSdk is called again in each branch that is reached.
    if (!isEnabled && ((PreloadSdkChecker) ServiceLocator.getInstance(2, TritiumModule.TritiumModuleIds.MODULE_ID, this.injector)).isTritiumSdk()) {
      ((PackageManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector)).setComponentEnabledSetting(component, 1, 1);
    } else if (isEnabled && !((PreloadSdkChecker) ServiceLocator.getInstance(2, TritiumModule.TritiumModuleIds.MODULE_ID, this.injector)).isTritiumSdk()) {
      ((PackageManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector)).setComponentEnabledSetting(component, 2, 1);
    }
  }
}
