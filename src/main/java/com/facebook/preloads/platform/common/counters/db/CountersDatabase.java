/*
 * Process-wide SQLite helper for counters. getInstance builds it once from the application
 * context, the thread guard, the error logger and the counters schema. CountersSqlStorage reaches
 * it through a provider and calls getDatabase on it. The base class receives the single counters
 * schema and the database name "counters".
 */
package com.facebook.preloads.platform.common.counters.db;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

/**
 * Provides an entry point to SQLite for Counters module.
 */
public class CountersDatabase extends DatabaseHelperBase {

  public static final CountersDatabase getInstance(
      final InjectionContext _rootInjectionContext, final Object unused) {
    // Double-checked locking on the class: once the volatile field is set, the unlocked check
    // skips the lock. If obtain returns null inside the lock, nothing is built and the field is
    // returned as it stands.
    if (instance == null) {
      synchronized (CountersDatabase.class) {
        final PooledInjectionContext _injectionContext =
            PooledInjectionContext.obtain(instance, _rootInjectionContext);
        if (_injectionContext != null) {
          try {
            // Dependencies come from the application injector rather than from the calling
            // context.
            final InjectionContext _resolvedInjectionContext = _rootInjectionContext.getApplicationInjector();
            instance =
                new CountersDatabase(
                    ContextProviders.getApplicationContext(_resolvedInjectionContext),
                    DatabaseThreadGuardModule.getInstance(_resolvedInjectionContext),
                    ErrorReportingModule.getErrorLogger(_resolvedInjectionContext),
                    CountersDbSpec.getCountersDb(_resolvedInjectionContext));
          } finally {
            // Released in finally, so the pooled context is returned even if construction throws.
            _injectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  private static volatile CountersDatabase instance;

  protected CountersDatabase(
      Context context,
      DatabaseThreadGuard databaseThreadGuard,
      ErrorLogger errorReporter,
      CountersDbSpec countersDbSpec) {
    super(context, databaseThreadGuard, errorReporter, ImmutableList.of(countersDbSpec), "counters");
  }
}
