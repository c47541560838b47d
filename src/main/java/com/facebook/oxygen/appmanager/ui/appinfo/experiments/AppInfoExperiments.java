/*
 * Reads the app info feature flag and per-package minimum version values from the quick experiment
 * provider. isEnabled passes false as the default argument, and every min-version getter passes
 * maxVersion, which AppInfoViewModel treats as no minimum configured and so as unsupported. Each
 * call asks the provider again; nothing is cached here.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

/**
 * Extract experiment flag check into an injectible class.
 */
public class AppInfoExperiments {
  private final Provider<QuickExperimentProvider> qeStore;
  /**
   * Sentinel default. Callers compare against this exact value, so a configured value equal to
   * Integer.MAX_VALUE also counts as unset.
   */
  public final int maxVersion = Integer.MAX_VALUE;
  private InjectionContext injectionContext;

  /**
   * Creates the instance inside the injector's scope, exiting it in finally.
   */
  public static final AppInfoExperiments createInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AppInfoExperiments(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppInfoExperiments(InjectionContext injector) {
    this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * @return True if the app info feature is enabled
   */
  public boolean isEnabled() {
    return qeStore.get().getBoolean(
        0,
        ExperimentParams.APP_INFO_ENABLED,
        false);
  }

  /**
   * Each getter reads one experiment parameter with maxVersion as the default argument;
   * getRequiredVersion picks the getter by package name.
   */
  public int getKatanaMinVersion() {
    return qeStore.get().getInt(
        0,
        ExperimentParams.KATANA_MIN_VERSION,
        maxVersion);
  }

  public int getInstagramMinVersion() {
    return qeStore.get().getInt(
        0,
        ExperimentParams.INSTAGRAM_MIN_VERSION,
        maxVersion);
  }

  public int getMessengerMinVersion() {
    return qeStore.get().getInt(
        0,
        ExperimentParams.MESSENGER_MIN_VERSION,
        maxVersion);
  }

  public int getLiteMinVersion() {
    return qeStore.get().getInt(
        0,
        ExperimentParams.LITE_MIN_VERSION,
        maxVersion);
  }

  public int getInstagramLiteMinVersion() {
    return qeStore.get().getInt(
        0,
        ExperimentParams.INSTAGRAM_LITE_MIN_VERSION,
        maxVersion);
  }

  public int getMLiteMinVersion() {
    return qeStore.get().getInt(
        0,
        ExperimentParams.MLITE_MIN_VERSION,
        maxVersion);
  }

  public int getServicesMinVersion() {
    return qeStore.get().getInt(
        0,
        ExperimentParams.SERVICES_MIN_VERSION,
        maxVersion);
  }
}
