package com.facebook.oxygen.appmanager.common.helper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.init.InitGate;

/**
 * Lets a component that the system starts on its own (a service, a receiver) wait until the app
 * has finished its initialization before it does its work.
 */
public class AppManagerHelper {
  private final InitGate initGate;

  public static AppManagerHelper get(InjectionContext injector) {
    return new AppManagerHelper((InitGate) InjectorRegistry.getInstance(BindingKeys.INIT_GATE, injector));
  }

  AppManagerHelper(InitGate initGate) {
    this.initGate = initGate;
  }

  /** Blocks until the app's initializers have run. */
  public void initialize() {
    initGate.awaitInitialized();
  }
}
