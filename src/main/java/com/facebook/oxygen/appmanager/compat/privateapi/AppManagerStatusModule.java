/*
 * Module that supplies one shared HiddenApiChecker. Creation happens inside a lock, and later
 * callers read the volatile field without locking.
 */
package com.facebook.oxygen.appmanager.compat.privateapi;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.hiddenapi.HiddenApiChecker;

/**
 * Provides the {@link HiddenApiChecker} singleton.
 */
public abstract class AppManagerStatusModule extends InjectionModule {

  /**
   * Volatile so a thread reading it outside the lock sees a fully constructed checker.
   */
  private static volatile HiddenApiChecker statusInstance;

  private static final Object lock = new Object();

  public static final HiddenApiChecker getInstance(final InjectionContext $injector,
      Object $assistedArg) {
    // Fast path: once the field is set, no lock is taken.
    if (statusInstance == null) {
      synchronized (lock) {
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(statusInstance,
            $injector);
        // When obtain returns null, nothing is created and the current field value, which may
        // still be null, is returned.
        if (pooledInjectionContext != null) {
          try {
            $injector.getScopedInjector();
            statusInstance = createStatus();
          } finally {
            // Released in finally even if createStatus throws.
            pooledInjectionContext.release();
          }
        }
      }
    }
    return statusInstance;
  }

  static HiddenApiChecker createStatus() {
    return new HiddenApiChecker();
  }

  /**
   * Binding Keys.
   */
  public static final class StatusBindingIds {
    public static final int statusKey = BindingIds.BindingKeys.HIDDEN_API_CHECKER;
    public static final int providerKey = BindingIds.BindingKeys.PACKAGE_STATUS_PROVIDER;
    public static final int reporterKey = BindingIds.BindingKeys.PRIVATE_API_COMPATIBILITY_DIAGNOSTICS;
  }
}
