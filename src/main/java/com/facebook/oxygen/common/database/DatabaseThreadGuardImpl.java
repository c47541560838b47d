/*
 * Provides a single shared guard that has the injected ThreadEnforcer check that database access
 * is not made from the main thread. getInstance resolves the object through InjectorRegistry under
 * the implementation binding id. provideInstance builds the one instance under a class lock,
 * inside the injector's scope. The ThreadEnforcer is held as a Provider, so it is only resolved
 * when assertNotOnUiThread runs.
 */
package com.facebook.oxygen.common.database;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;

/**
 * implementation the DatabaseThreadGuard.assertNotOnUiThread uses the ThreadEnforcer to make sure
 * that database access are not done on the UI thread.
 */
public class DatabaseThreadGuardImpl implements DatabaseThreadGuard {

  private static volatile DatabaseThreadGuardImpl instance;
  private InjectionContext scope;
  private final Provider<ThreadEnforcer> executorProvider;

  public static final DatabaseThreadGuardImpl getInstance(final InjectionContext injectionContext) {
    return (DatabaseThreadGuardImpl)
        InjectorRegistry.getInstance(
            DatabaseThreadGuardModule.DatabaseThreadGuardIds.lockBindingId, injectionContext, null);
  }

  public static final DatabaseThreadGuardImpl provideInstance(
      final InjectionContext injectionContext, final Object hint) {
    // The volatile field lets this unlocked read skip the lock once an instance has been
    // published.
    if (instance == null) {
      synchronized (DatabaseThreadGuardImpl.class) {
        final PooledInjectionContext pooledScope =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledScope != null) {
          try {
            final InjectionContext injector = injectionContext.getInjector();
            try {
              // Construction runs inside the injector's scope, and the finally block exits that
              // scope even if the constructor throws.
              InjectorRegistry.enterScope(injector);
              instance = new DatabaseThreadGuardImpl(injector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledScope.release();
          }
        }
      }
    }
    return instance;
  }

  public DatabaseThreadGuardImpl(InjectionContext injector) {
    executorProvider = InjectorRegistry.getProvider(BindingKeys.THREAD_ENFORCER, scope);
    scope = new InjectionContext(0, injector);
  }

  @Override
  public void assertNotOnUiThread() {
    // Every call passes the same fixed message, and the ThreadEnforcer decides what happens when
    // the caller is on the main thread.
    executorProvider.get().assertNotMainThread("Database accessed from a UI Thread.");
  }
}
