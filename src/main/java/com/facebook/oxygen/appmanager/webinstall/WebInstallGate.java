package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

/** Gate that provides access to the web install experiment */
public class WebInstallGate {

  private final Provider<QuickExperimentProvider> qeStore;

  private InjectionContext scopedProvider;

  /**
   * Builds the gate inside the injector's scope. The finally block always exits the scope, even if
   * construction throws.
   */
  public static final WebInstallGate create(InjectionContext injector, Object unused) {
    WebInstallGate instance;
    try {
      InjectorRegistry.enterScope(injector);
      instance = new WebInstallGate(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
    return instance;
  }

  WebInstallGate(InjectionContext injector) {
    qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, scopedProvider);
    scopedProvider = new InjectionContext(0, injector);
  }

  /**
   * Returns true if web install is enabled by the experiment, otherwise false
   *
   * @return true if web install is enabled and false otherwise.
   */
  public boolean isWebInstallEnabled() {
    // Reads webInstallEnabled from the experiment store, with false passed as the fallback value.
    return qeStore.get().getBoolean(0, 1, ExperimentParams.webInstallEnabled, false);
  }
}
