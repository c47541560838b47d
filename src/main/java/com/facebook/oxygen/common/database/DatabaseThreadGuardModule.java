/*
 * Binds the DatabaseThreadGuard interface to the shared DatabaseThreadGuardImpl. getInstance asks
 * InjectorRegistry for the interface binding id. provideInstance caches its own reference, filled
 * once from DatabaseThreadGuardImpl.getInstance, which uses the separate implementation id. The
 * two ids let callers ask for either the interface or the concrete class.
 */
package com.facebook.oxygen.common.database;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;

/** The provider for the DatabaseThreadGuardImpl. */
public class DatabaseThreadGuardModule extends InjectionModule {
  private static volatile DatabaseThreadGuard instance = null;
  private static final Object lock = new Object();

  public static final class DatabaseThreadGuardIds {

    /** The binding id for a {@link DatabaseThreadGuard}. */
    public static final int executorBindingId = BindingKeys.DATABASE_THREAD_GUARD;

    /** The binding id for a {@link DatabaseThreadGuardImpl}. */
    public static final int lockBindingId = BindingKeys.DATABASE_THREAD_GUARD_IMPL;
  }

  /**
   * Widens the implementation to the interface type so it can be stored in the cached field.
   */
  static DatabaseThreadGuard upcast(DatabaseThreadGuardImpl instance) {
    return instance;
  }

  public static final DatabaseThreadGuard getInstance(final InjectionContext injectionContext) {
    return (DatabaseThreadGuard)
        InjectorRegistry.getInstance(DatabaseThreadGuardIds.executorBindingId, injectionContext, null);
  }

  public static final DatabaseThreadGuard provideInstance(
      final InjectionContext injectionContext, final Object hint) {
    // This is an unlocked volatile read, so the lock is taken only while nothing has been stored
    // yet; the store happens under the module's private lock object.
    if (instance == null) {
      synchronized (lock) {
        final PooledInjectionContext pooledScope =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledScope != null) {
          try {
            instance =
                upcast(DatabaseThreadGuardImpl.getInstance(injectionContext.getInjector()));
          } finally {
            pooledScope.release();
          }
        }
      }
    }
    return instance;
  }
}
