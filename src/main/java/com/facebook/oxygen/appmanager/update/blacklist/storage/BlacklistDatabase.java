/*
 * Builds one process-wide database helper for the update blacklist, wiring the application
 * context, thread guard, error logger and the blacklist schema into the common database base
 * class.
 */
package com.facebook.oxygen.appmanager.update.blacklist.storage;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

/**
 * Declares the update blacklist database in terms of the schema it contains.
 */
public class BlacklistDatabase extends DatabaseHelperBase {
  private static volatile BlacklistDatabase instance = null;

  public static final BlacklistDatabase getInstance(
          InjectionContext injector,
          Object scopeAwareInjector) {
    // The unlocked read of the volatile field skips the lock once an instance exists, and creation
    // runs under the class lock.
    if (instance == null) {
      synchronized (BlacklistDatabase.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, injector);
        // Creation happens only when obtain returns a pooled context; otherwise the method returns
        // the field as it stands, which can still be null.
        if (pooledContext != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            instance = new BlacklistDatabase(
                    ContextProviders.getActivityContext(scopedInjector).getApplicationContext(),
                    DatabaseThreadGuardModule.getInstance(scopedInjector),
                    ErrorReportingModule.getErrorLogger(scopedInjector),
                    BlacklistDbHelper.getInstance(scopedInjector));
          } finally {
            // Released in finally, so the pooled context goes back even if a dependency lookup or
            // the constructor throws.
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public BlacklistDatabase(
      Context context,
      DatabaseThreadGuard threadGuard,
      ErrorLogger errorLogger,
      BlacklistDbHelper blacklistDbHelper) {
    // The blacklist schema is the only entry in the schema list handed to the base class, along
    // with the string update_blacklist.
    super(context, threadGuard, errorLogger, ImmutableList.of(blacklistDbHelper),
        "update_blacklist");
  }

}
