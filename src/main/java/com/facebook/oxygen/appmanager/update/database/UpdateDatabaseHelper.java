/*
 * Database helper for the update store, set up with the single UpdatesDatabase and the name
 * "update_service" and handed out as a lazily built singleton. The two-argument getInstance builds
 * it under the class lock, with its dependencies resolved from a scoped injector. The one-argument
 * form looks it up through InjectorRegistry by its binding key.
 */
package com.facebook.oxygen.appmanager.update.database;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

public class UpdateDatabaseHelper extends DatabaseHelperBase {
  /**
   * Volatile so that the unlocked null check sees a fully published instance.
   */
  private static volatile UpdateDatabaseHelper instance;

  public static final UpdateDatabaseHelper getInstance(InjectionContext injector) {
    return (UpdateDatabaseHelper) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.updateDatabaseHelper,
        injector, null);
  }

  public static final UpdateDatabaseHelper getInstance(InjectionContext injector,
      Object obj) {
    // Once the instance is built, this path returns it without taking the lock.
    if (instance == null) {
      synchronized (UpdateDatabaseHelper.class) {
        PooledInjectionContext pooledInjectionContext =
            PooledInjectionContext.obtain(instance, injector);
        // The helper is built only when obtain returns a context; otherwise nothing is built and a
        // still-null instance is returned.
        if (pooledInjectionContext != null) {
          try {
            InjectionContext scopedInjector = injector.getInjector();
            instance = new UpdateDatabaseHelper(
                ContextProviders.getActivityContext(scopedInjector).getApplicationContext(),
                DatabaseThreadGuardModule.getInstance(scopedInjector),
                ErrorReportingModule.getErrorLogger(scopedInjector),
                UpdatesDatabase.getInstance(scopedInjector));
          } finally {
            // Released in finally, so the pooled context is let go even if a dependency lookup or
            // the constructor throws.
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateDatabaseHelper(Context context,
      DatabaseThreadGuard threadGuard,
      ErrorLogger errorLogger,
      UpdatesDatabase database) {
    super(context, threadGuard, errorLogger,
        ImmutableList.of(database),
        "update_service");
  }
}
