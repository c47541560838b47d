/*
 * Provides a shared, lazily created database helper whose only schema is ManagedAppsSchema. When
 * the instance field is still null, getInstance builds it under a class lock, pulling the context,
 * thread guard, error logger and schema from a scoped injector. DatabaseHelperBase then receives
 * these together with the name "managed_apps".
 */
package com.facebook.oxygen.appmanager.firstparty.managedapps;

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
 * Database implementation for the managed apps DB.
 */
public class ManagedAppsDatabase extends DatabaseHelperBase {

  /**
   * volatile so that a thread skipping the lock in getInstance sees a fully constructed object
   * once the field is non-null.
   */
  private static volatile ManagedAppsDatabase instance;

  public static final ManagedAppsDatabase getInstance(
      InjectionContext injector,
      Object unused
    ) {
    if (instance == null) {
      synchronized (ManagedAppsDatabase.class) {
        // When obtain returns null nothing is built, and the current field value, which may still
        // be null, is returned.
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            instance = new ManagedAppsDatabase(
                ContextProviders.getContextFromScope(scopedInjector),
                DatabaseThreadGuardModule.getInstance(scopedInjector),
                ErrorReportingModule.getErrorLogger(scopedInjector),
                ManagedAppsSchema.get(scopedInjector)
              );
          } finally {
            // The pooled scope is released in finally, so it is given back even if construction
            // throws.
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public ManagedAppsDatabase(
      Context context,
      DatabaseThreadGuard threadGuardController,
      ErrorLogger errorLogger,
      ManagedAppsSchema schema
    ) {
    // The schema is wrapped in a one-element list, and "managed_apps" is passed as the helper's
    // name.
    super(
        context,
        threadGuardController,
        errorLogger,
        ImmutableList.of(schema),
        "managed_apps"
      );
  }
}
