/*
 * Database helper for the downloads schema under the name file_downloader, shared by both extras
 * id readers. create lazily builds one process-wide instance, using a volatile static field and a
 * class lock, and resolves the context, thread guard, error logger and schema from a scoped
 * injector. getIds runs a distinct single-column query and collects the ids into a set, closing
 * the cursor afterwards.
 */
package com.facebook.oxygen.appmanager.download.extras;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.database.Cursor;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.download.DownloadModule;
import com.facebook.oxygen.appmanager.download.database.DownloadsDatabase;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

/**
 * An implementation of an extras store backed by a database.
 */
public class ExtrasStore extends DatabaseHelperBase {
  /**
   * Volatile, so the unlocked null check in create sees an instance that another thread has fully
   * published.
   */
  private static volatile ExtrasStore instance;

  public static final ExtrasStore getInstance(InjectionContext injector) {
    return (ExtrasStore) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.extrasStoreKey, injector, null);
  }

  public static final ExtrasStore create(InjectionContext injector,
      Object key) {
    // Once the instance is set, it is returned without taking the lock.
    if (instance == null) {
      synchronized (ExtrasStore.class) {
        // obtain receives the current instance and the injector. When it returns null, nothing is
        // built and the current value of instance, which may still be null, is returned.
        PooledInjectionContext injectionContext = PooledInjectionContext.obtain(
            instance,
            injector);
        if (injectionContext != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            // The store keeps the application context taken from the activity context, not the
            // activity context itself.
            instance = new ExtrasStore(ContextProviders.getActivityContext(
                        scopedInjector).getApplicationContext(),
                    DatabaseThreadGuardModule.getInstance(scopedInjector),
                    ErrorReportingModule.getErrorLogger(scopedInjector),
                    DownloadsDatabase.getInstance(scopedInjector));
          } finally {
            // The pooled context is released even if a dependency lookup or the constructor
            // throws.
            injectionContext.release();
          }
        }
      }
    }
    return instance;
  }


  public ExtrasStore(
      Context context,
      DatabaseThreadGuard threadGuard,
      ErrorLogger errorReporter,
      DownloadsDatabase database) {
    super(context, threadGuard, errorReporter,
        ImmutableList.of(database), "file_downloader");
  }

  public Set<Long> getIds(String tableName, String idKey) {
    Cursor cursor = queryExtras(tableName, idKey);
    // readIds turns a null cursor into an empty set.
    return readIds(idKey, cursor);
  }

  Set<Long> readIds(String idKey, Cursor cursor) {
    Set<Long> result = new HashSet<>();
    if (cursor == null) {
      if (cursor != null) {
        cursor.close();
      }
      return result;
    }

    try {
      int index = cursor.getColumnIndex(idKey);
      // Starting with moveToFirst on an empty cursor leaves isAfterLast true, so the set stays
      // empty. Rows with ids 3 and 8 give {3, 8}.
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        result.add(cursor.getLong(index));
      }
    } finally {
      // Closed in finally, so the cursor is released even if reading a row throws.
      cursor.close();
    }

    return result;
  }

  Cursor queryExtras(String tableName, String idKey) {
    // The distinct flag with only the id column selected gives one row per id, with no filter,
    // grouping or ordering. For example, stored ids 4, 4 and 9 return two rows.
    return getDatabase()
        .query(true, tableName, new String[] {idKey}, null, null, null, null, null, null);
  }
}
