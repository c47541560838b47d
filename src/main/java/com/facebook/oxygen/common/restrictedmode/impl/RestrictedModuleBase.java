/*
 * Supplies the app-wide RestrictedModeController and the binding IDs used by the restricted-mode
 * classes. provide lazily looks up the RestrictedModeControllerImpl registered under CONTROLLER_ID
 * and caches it in its own volatile field behind a private lock. Later calls skip both the lock
 * and the registry.
 */
package com.facebook.oxygen.common.restrictedmode.impl;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

/**
 * Defines method that provides the default restricted mode controller.
 */
public abstract class RestrictedModuleBase extends InjectionModule {
  private static final Object lock = new Object();

  private static volatile RestrictedModeController instance;

  public static final RestrictedModeController provide(InjectionContext context, Object unused) {
    if (instance == null) {
      synchronized (lock) {
        // If obtain returns null, no lookup happens and the current cached value, possibly null,
        // is returned. The pooled context is released in finally even if the lookup throws.
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, context);
        if (pooledInjectionContext != null) {
          try {
            InjectionContext context1 = context.getScopedInjector();
            instance = asController(RestrictedModeControllerImpl.getInstance(context1));
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * An identity upcast exposing the implementation only through the interface type.
   */
  static RestrictedModeController asController(RestrictedModeControllerImpl controller) {
    return controller;
  }

  /**
   * Aliases of BindingIds keys. CONTROLLER_ID is used by RestrictedModeControllerImpl.getInstance,
   * and EVENT_REPORTER_ID by the controller constructor for its reporter provider.
   */
  public static final class RestrictedModeIds {
    public static final int EVENT_REPORTER_ID = BindingIds.BindingKeys.MANAGED_RESTRICTED_MODE_EVENT_REPORTER;

    public static final int RESTRICTED_MODE_ID = BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER;
    public static final int RESERVED_ID = BindingIds.BindingKeys.RESTRICTED_MODE_RESERVED;

    public static final int CONTROLLER_ID = BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER_IMPL;
    public static final int MANAGER_ID = BindingIds.BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER;
  }

}
