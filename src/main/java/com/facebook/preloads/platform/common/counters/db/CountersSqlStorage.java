/*
 * SQLite-backed counter storage in which each row keeps a running total in value and an amount not
 * yet subtracted in delta. incrementAll adds to both columns in one transaction. getCounters reads
 * every row into a snapshot sorted by name. restoreCounters subtracts a snapshot's deltas, leaving
 * only what was added after that snapshot. When the database can't be opened, getDatabase logs the
 * failure, and each operation then does nothing or returns an empty snapshot.
 */
package com.facebook.preloads.platform.common.counters.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.counters.model.CounterValue;
import com.facebook.preloads.platform.common.counters.model.CountersSnapshot;
import com.facebook.preloads.platform.common.counters.names.CounterNames;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Multiset;

import java.util.Iterator;

public class CountersSqlStorage {
  private static volatile CountersSqlStorage instance;

  public static final CountersSqlStorage getInstance(
      final InjectionContext _rootInjectionContext, final Object unused) {
    // Built once under the class lock. enterScope and exitScope bracket the constructor, with
    // exitScope in finally so the scope is left even if construction throws.
    if (instance == null) {
      synchronized (CountersSqlStorage.class) {
        final PooledInjectionContext _injectionContext =
            PooledInjectionContext.obtain(instance, _rootInjectionContext);
        if (_injectionContext != null) {
          try {
            final InjectionContext _resolvedInjectionContext = _rootInjectionContext.getApplicationInjector();
            InjectorRegistry.enterScope(_resolvedInjectionContext);
            try {
              instance = new CountersSqlStorage(_resolvedInjectionContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            _injectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  private final Provider<CountersDatabase> databaseProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private InjectionContext scope;

  public CountersSqlStorage(InjectionContext __rootInjectionContext) {
    // The providers are created before the scope is assigned.
    this.databaseProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.countersDatabase, this.scope);
    this.errorReporterProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
    scope = new InjectionContext(
    /*scopeId=*/ 0,
    /*context=*/ __rootInjectionContext);
  }

  /**
   * Returns null instead of throwing when opening fails with SQLiteException or
   * IllegalStateException, after logging the error. Every caller checks for that null.
   */
  private SQLiteDatabase getDatabase() {
    try {
      return databaseProvider.get().getDatabase();
    } catch (SQLiteException | IllegalStateException e) {
      errorReporterProvider.get().logError("SQLiteDbNotInstantiated", e);
    }
    return null;
  }

  private String readName(Cursor cursor) {
    return CountersSchema.CountersTableDef.CountersColumns.nameColumn.getString(cursor);
  }

  private long readValue(Cursor cursor) {
    return CountersSchema.CountersTableDef.CountersColumns.valueColumn.getLong(cursor);
  }

  private long readDelta(Cursor cursor) {
    return CountersSchema.CountersTableDef.CountersColumns.deltaColumn.getLong(cursor);
  }

  private Cursor rawQuery(String sql, String... selectionArgs) {
    SQLiteDatabase database = getDatabase();
    return database == null ? null : database.rawQuery(sql, selectionArgs);
  }

  private void execSql(String sql, Object... bindArgs) {
    SQLiteDatabase database = getDatabase();
    if (database != null) {
      database.execSQL(sql, bindArgs);
    }
  }

  /**
   * Applies each distinct name once, using its multiplicity as the amount. Example: with the row
   * (x, 5, 2) and names {x, x, x}, the row becomes (x, 8, 5). A new name y counted once becomes
   * (y, 1, 1).
   */
  public void incrementAll(Multiset<String> names) {
    SQLiteDatabase database = getDatabase();
    if (database == null) {
      return;
    }

    // All writes share one transaction. An SQLiteException skips setTransactionSuccessful, so
    // endTransaction rolls back the whole batch and the error is only logged.
    try {
      database.beginTransaction();
      Iterator<Multiset.Entry<String>> iterator = names.entrySet().iterator();
      while (iterator.hasNext()) {
        Multiset.Entry<String> entry = iterator.next();
        String name = entry.getElement();
        long delta = entry.getCount();
        CounterNames.checkName(name);
        // COALESCE turns a missing row into zero for both columns, and REPLACE on the primary key
        // swaps in the updated row.
        execSql(
            "INSERT OR REPLACE INTO counters(name, value, delta)"
                + " VALUES (?1, COALESCE((SELECT value FROM counters WHERE name = ?1), 0) + ?2"
                + ", COALESCE((SELECT delta FROM counters WHERE name = ?1), 0) + ?2)",
            name,
            delta);
      }
      database.setTransactionSuccessful();
    } catch (SQLiteException e) {
      errorReporterProvider.get().logError("CountersStorage", e);
    } finally {
      endTransactionSafely(database);
    }
  }

  /**
   * Runs from finally blocks, so a failing endTransaction is logged instead of thrown over the
   * original outcome.
   */
  private void endTransactionSafely(SQLiteDatabase database) {
    try {
      database.endTransaction();
    } catch (RuntimeException e) {
      errorReporterProvider
          .get()
          .logError("CountersStorage", "Failed to endTransaction", e);
    }
  }

  /**
   * An unavailable database or an empty table gives an empty snapshot, not null. The cursor is
   * closed in finally even when reading a row throws.
   */
  public CountersSnapshot getCounters() {
    ImmutableSortedMap.Builder<String, CounterValue> result = ImmutableSortedMap.naturalOrder();
    Cursor cursor = null;
    try {
      cursor = rawQuery("SELECT name, value, delta FROM counters");
      if (cursor != null && cursor.moveToFirst()) {
        do {
          result.put(readName(cursor), CounterValue.of(readValue(cursor), readDelta(cursor)));
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return CountersSnapshot.of(result.build());
  }

  /**
   * Subtracts each snapshot delta from the stored delta, never going below zero, and leaves value
   * untouched. Example: a snapshot read delta 5 and two increments followed, so the row holds 7;
   * restoring leaves 2. Snapshot names missing from the table match no row and change nothing.
   */
  public void restoreCounters(CountersSnapshot snapshot) {
    SQLiteDatabase database = getDatabase();
    if (database == null) {
      return;
    }
    try {
      database.beginTransaction();
      Iterator<String> iterator = snapshot.getNames().iterator();
      while (iterator.hasNext()) {
        String name = iterator.next();
        execSql(
            "UPDATE counters SET delta = "
                + "(SELECT MAX(delta - ?2, 0) FROM counters WHERE name = ?1)"
                + " WHERE name = ?1",
            name,
            snapshot.getCounter(name).getDelta());
      }
      database.setTransactionSuccessful();
    } finally {
      endTransactionSafely(database);
    }
  }
}
