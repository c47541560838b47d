package com.facebook.oxygen.appmanager.firstparty.tos;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.facebook.oxygen.appmanager.configuration.sim.SimListener;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

/**
 * Refresh the state of the TOS components on initialization, on restricted mode changes and when
 * the first SIM is detected.
 */
public class TosStateRefresher implements SimListener,
    LowPriorityInitializer,
    RestrictedModeChangeListener {

  private static volatile TosStateRefresher instance;

  private final Provider<TosManager> tosManager = InjectorRegistry.getLazy(BindingKeys.TOS_MANAGER);

  private InjectionContext providerContext;

  public static final TosStateRefresher getInstance(InjectionContext injector, Object key) {
    if (instance == null) {
      synchronized (TosStateRefresher.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new TosStateRefresher(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public TosStateRefresher(InjectionContext injector) {
    providerContext = new InjectionContext(0, injector);
  }

  /**
   * Handle a change in restricted mode. The TOS component states are refreshed unless the change
   * type is {@link RestrictedModeChangeType#NONE}.
   *
   * @param restrictedModeController the controller reporting the change
   * @param changeType the type of restricted mode change
   */
  @Override
  public void onRestrictedModeChanged(
      RestrictedModeController restrictedModeController,
      RestrictedModeChangeType changeType) {
    if (changeType == RestrictedModeChangeType.NONE) {
      return;
    }

    tosManager.get().refreshComponentStates();
  }

  /** Refreshes the TOS component states. */
  @Override
  public void run() {
    tosManager.get().refreshComponentStates();
  }

  /**
   * Called when the first SIM is detected on the device.
   *
   * @param simInfo the SIM info of the first SIM.
   */
  @Override
  public void onFirstSimDetected(SimInfo simInfo) {
    tosManager.get().refreshComponentStates();
  }

  /**
   * Not used.
   */
  @Override
  public void onNewSimDetected(SimInfo simInfo) {
  }
}
