/*
 * Controls the modules API through a gatekeeper kill switch and the update eligibility check. At
 * low-priority startup, and whenever the kill switch gatekeeper changes, it enables or disables
 * the ModulesApiProvider component to match. isEnabled is what the provider checks on each call.
 * It also holds the package name that the provider uses in place of signature checks when the
 * caller is its own process.
 */
package com.facebook.oxygen.appmanager.modules.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateEligibility;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

/**
 * Decides whether the modules API is available, keeps the provider component enabled or disabled
 * by the kill switch and holds the package name used for internal calls.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ModulesApiKillSwitch implements LowPriorityInitializer,
    GatekeeperStore {
  /**
   * Storage for injector scope.
   */
  private InjectionContext injectorScope;
  /**
   * Provide singleton instance.
   */
  private static volatile ModulesApiKillSwitch instance;
  private final Provider<Context> context ;
  private final Provider<FeatureFlags> gatekeeper ;
  private final Provider<PackageManager> packageManager ;
  private final Provider<UpdateEligibility> moduleState ;

  private String callerPackage;

  /**
   * Uses the same lazily built, double-checked singleton pattern as ModuleDownloadTracker.create.
   * Every caller gets the static instance, so a package set through setCallerPackage is what the
   * provider reads.
   */
  public static final ModulesApiKillSwitch create(InjectionContext context, Object collection) {
    if (instance == null) {
      synchronized (ModulesApiKillSwitch.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, context);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = context.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new ModulesApiKillSwitch(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  @Override
  public void run() {
    updateComponentState();
  }

  @Override
  public void onGatekeepersChanged(Set<String> changedGatekeepers) {
    if (changedGatekeepers.contains("appmanager_modules_api_killswitch")) {
      updateComponentState();
    }
  }

  /**
   * The API needs both the kill switch off and updates enabled. The component state follows only
   * the kill switch, so with updates disabled the provider stays reachable but rejects each call.
   */
  public boolean isEnabled() {
    return !isKillSwitchOn() && moduleState.get().isUpdateEnabled();
  }

  /**
   * This must be set before an in-process call reaches the provider; a null or empty value makes
   * that call fail with IllegalStateException.
   */
  public void setCallerPackage(String packageName) {
    callerPackage = packageName;
  }

  public String getCallerPackage() {
    return callerPackage;
  }

  private boolean isKillSwitchOn() {
    return gatekeeper.get().isEnabled("appmanager_modules_api_killswitch");
  }

  private void updateComponentState() {
    ComponentName componentName = new ComponentName(context.get(), ModulesApiProvider.class);
    // Kill switch on maps to DISABLED and off maps to ENABLED, never to the default state.
    // DONT_KILL_APP keeps the running process alive while the setting changes.
    int componentState = isKillSwitchOn()
        ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

    packageManager.get().setComponentEnabledSetting(
        componentName,
        componentState,
        PackageManager.DONT_KILL_APP);
  }

  public ModulesApiKillSwitch(InjectionContext context) {
    super();
    this.context = InjectorRegistry.getProvider(BindingKeys.CONTEXT, injectorScope);
    this.gatekeeper = InjectorRegistry.getProvider(BindingKeys.FEATURE_FLAGS, injectorScope);
    this.packageManager = InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, injectorScope);
    this.moduleState = InjectorRegistry.getProvider(BindingKeys.UPDATE_ELIGIBILITY);
    callerPackage = null;

    injectorScope = new InjectionContext(0, context);
  }
}
