/*
 * Keeps AppInfoActivity's component enabled state in line with its gatekeeper. Periodic runs and
 * gatekeeper change notifications both call updateActivityEnabledState, which reads the flag and
 * enables or disables the activity component without killing the app.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

/**
 * Enables or disables AppInfoActivity according to its gatekeeper, both as periodic work and
 * whenever gatekeepers change.
 */
public class ComponentStateSynchronizer implements PeriodicWorkTask, GatekeeperStore {

  // Not yet assigned when the providers below are created
  private InjectionContext injectionScope;
  private final Provider<Context> context =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionScope);
  private final Provider<FeatureFlags> gatekeeperStore =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, injectionScope);
  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);

  public static final ComponentStateSynchronizer create(
      InjectionContext injectionContext, Object factoryEntryArguments) {
    // The finally block exits the injector scope even when construction throws, so the scope is
    // not left entered.
    try {
      // Enter the injector's scope while constructing
      InjectorRegistry.enterScope(injectionContext);
      return new ComponentStateSynchronizer(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ComponentStateSynchronizer(InjectionContext injectionContext) {
    super();
    injectionScope = new InjectionContext(0, injectionContext);
  }

  @Override
  public void onGatekeepersChanged(Set<String> set) {
    // Notifications about other gatekeepers are ignored, so an empty set changes nothing.
    if (set.contains(AppInfoGatekeeperList.APP_INFO_ACTIVITY_GATEKEEPER)) {
      updateActivityEnabledState();
    }
  }

  @Override
  public void run() {
    // Periodic runs reapply the state even without a change notification, so the component ends up
    // matching the flag's current value.
    updateActivityEnabledState();
  }

  private void updateActivityEnabledState() {
    boolean isEnabled = gatekeeperStore.get().isEnabled(AppInfoGatekeeperList.APP_INFO_ACTIVITY_GATEKEEPER);
    // DONT_KILL_APP keeps the app process running while the component state changes; each call
    // writes the state again, even when it is unchanged.
    packageManager.get().setComponentEnabledSetting(
        new ComponentName(context.get(), AppInfoActivity.class),
        isEnabled
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  @Override
  public String getName() {
    return "AppInfoActivityStateSync";
  }
}
