/*
 * Supplies the SQLite helper for crash-reporter data, built on DatabaseHelperBase with the
 * application context, a thread guard, an error logger and a list holding only the added-data
 * schema. AddedDataStorage gets it through the injector and calls getDatabase on it for each
 * lookup or store. getInstance lazily creates one shared instance.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class CrashReporterDatabase extends DatabaseHelperBase {
  private static volatile CrashReporterDatabase instance;

  /**
   * Lazy singleton guarded by the class lock; its dependencies, including the schema, which in
   * turn resolves the table, come from the scoped injector of the given context. If obtain returns
   * null, the current field value, possibly still null, is returned.
   */
  public static final CrashReporterDatabase getInstance(InjectionContext injectionContext, Object __unused) {
    if (instance == null)
      {
        synchronized (CrashReporterDatabase.class) {
          PooledInjectionContext pic = PooledInjectionContext.obtain(instance, injectionContext);
          if (pic != null)
            {
              try {
                InjectionContext injectionContext2 = injectionContext.getScopedInjector();
                instance = new CrashReporterDatabase(ContextProviders.getApplicationContext(injectionContext2), ErrorReportingModule.getErrorLogger(injectionContext2), AddedDataSchema.getInstance(injectionContext2), DatabaseThreadGuardModule.getInstance(injectionContext2));
              } finally {
                pic.release();
              }
            }
        }
      }
    return instance;
  }

  public CrashReporterDatabase(Context applicationContext, ErrorLogger eLogger, AddedDataSchema dataSchema, DatabaseThreadGuard threadGuard) {
    // The database name first_party_crashreporter is separate from the schema name
    // first_party_crash_added_data_schema set in AddedDataSchema.
    super(applicationContext, threadGuard, eLogger, ImmutableList.of(dataSchema), "first_party_crashreporter");
  }

}
