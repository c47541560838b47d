/*
 * Opens the journal database through DatabaseHelperBase, with the schema from
 * JournalDatabaseProvider as its one schema. getInstance builds a process-wide instance from the
 * application injector and stores it in a volatile static field, and later calls return that
 * stored object once it is set.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal2;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

public class JournalDatabase extends DatabaseHelperBase {
  public JournalDatabase(
      Context context,
      DatabaseThreadGuard dbThreadGuard,
      ErrorLogger errorLogger,
      JournalDatabaseProvider journalProvider) {
    // Passes the provider as the only entry of the schema list, together with the string journal.
    super(
        context,
        dbThreadGuard,
        errorLogger,
        ImmutableList.<DatabaseSchema>of(journalProvider),
        "journal");
  }

  /**
   * Declared volatile so a thread that reads it outside the lock sees a fully built instance once
   * another thread has set it.
   */
  private static volatile JournalDatabase instance;

  /**
   * The key argument is not used, and the null check is repeated only through the pooled lookup
   * inside the class lock.
   */
  public static final JournalDatabase getInstance(InjectionContext injector, Object key) {
    if (instance == null) {
      synchronized (JournalDatabase.class) {
        // The instance is constructed only when obtain returns a non-null component; otherwise
        // instance keeps its current value and may be returned as null.
        PooledInjectionContext pooledComponent = PooledInjectionContext.obtain(instance, injector);
        if (pooledComponent != null) {
          try {
            // Dependencies come from the application-level injector, and the application context
            // is passed, so the singleton does not keep an activity alive.
            injector = injector.getApplicationInjector();
            instance =
                new JournalDatabase(
                    ContextProviders.getActivityContext(injector).getApplicationContext(),
                    DatabaseThreadGuardModule.getInstance(injector),
                    ErrorReportingModule.getErrorLogger(injector),
                    JournalDatabaseProvider.get(injector));
          } finally {
            // Released in finally so that the pooled component is given back even if a dependency
            // lookup or the constructor throws.
            pooledComponent.release();
          }
        }
      }
    }
    return instance;
  }
}
