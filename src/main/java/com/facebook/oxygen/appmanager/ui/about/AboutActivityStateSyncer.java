/*
 * Keeps the enabled state of AboutActivity's manifest component in line with the
 * "appmanager_about_activity" flag. The same update runs as periodic work through run() and also
 * whenever flags change through onGatekeepersChanged, so either trigger corrects a stale state.
 * Each update reads the flag, maps it to enabled or disabled, and writes it to PackageManager
 * without killing the app.
 */
package com.facebook.oxygen.appmanager.ui.about;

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
 * This class disables or enables the AboutActivity based on the gk
 * "appmanager_about_activity"
 */
public class AboutActivityStateSyncer implements PeriodicWorkTask, GatekeeperStore {

  /**
   * Child injection context created from the caller's; the providers below resolve through it.
   */
  private InjectionContext scope;
  private final Provider<Context> contextProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<FeatureFlags> sdkStatusProvider;

  /**
   * Builds a new syncer on each call, entering the injector scope for the constructor and exiting
   * it in finally even if construction throws.
   */
  public static final AboutActivityStateSyncer getInstance(InjectionContext injectorLike, Object ignored) {
    AboutActivityStateSyncer instance;

    try {
      InjectorRegistry.enterScope(injectorLike);
      instance = new AboutActivityStateSyncer(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }

    return instance;
  }

  public AboutActivityStateSyncer(InjectionContext injectorLike) {
    this.scope = new InjectionContext(0, injectorLike);
    contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, scope);
    packageManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, scope);
    sdkStatusProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, scope);
  }

  @Override
  public void onGatekeepersChanged(Set<String> keys) {
    updateComponentState();
  }

  @Override
  public void run() {
    updateComponentState();
  }

  private void updateComponentState() {
      boolean aboutActivityGKEnabled =
        sdkStatusProvider.get().isEnabled("appmanager_about_activity");
      // Flag on maps to COMPONENT_ENABLED_STATE_ENABLED; off, including the default false from
      // AboutFlagsProvider, maps to COMPONENT_ENABLED_STATE_DISABLED.
      int componentState =
        aboutActivityGKEnabled
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

      // Set the component state.
      ComponentName aboutActivity = new ComponentName(contextProvider.get(), AboutActivity.class);
      // DONT_KILL_APP keeps the running process alive while the component state changes.
      packageManagerProvider
          .get()
          .setComponentEnabledSetting(aboutActivity, componentState, PackageManager.DONT_KILL_APP);
  }

  @Override
  public String getName() {
    return "AboutActivityStateSync";
  }
}
