package com.facebook.oxygen.appmanager.installapi.gating;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installapi.qeconfig.loader.QeConfigLoader;
import com.facebook.oxygen.common.init.InitGate;

/**
 * Readies the install API when its provider is first used: waits for the app's initialization,
 * then brings the API's flag in step with its config, which InstallApiGate reads.
 */
public class InstallApiSetup {
  private final Provider<InitGate> initGate;
  private final Provider<QeConfigLoader> qeConfigLoader;

  public static final InstallApiSetup create(InjectionContext injector, Object unused) {
    return new InstallApiSetup(
        InjectorRegistry.<InitGate>getProvider(BindingIds.BindingKeys.initGate, injector),
        InjectorRegistry.<QeConfigLoader>getProvider(BindingIds.BindingKeys.QE_CONFIG_LOADER, injector));
  }

  public InstallApiSetup(Provider<InitGate> initGate, Provider<QeConfigLoader> qeConfigLoader) {
    this.initGate = initGate;
    this.qeConfigLoader = qeConfigLoader;
  }

  public void initialize() {
    initGate.get().awaitInitialized();
    if (qeConfigLoader.get().isRefreshNeeded()) {
      qeConfigLoader.get().refresh();
    }
  }
}
