/*
 * Keeps the blacklisted package versions in the blacklist table and mirrors them in an in-memory
 * list that is filled from the database on the first read. Reads go through loadEntries, which
 * queries once and then returns the cached list. insert and remove write the database inside a
 * transaction and update the cache to match. Every public method asserts it is off the main
 * thread, and the synchronized methods share the instance lock that guards the cache and the
 * loaded flag.
 */
package com.facebook.oxygen.appmanager.update.blacklist.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;
import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistReason;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the blacklisted package versions in a database and keeps them
 * cached in memory once loaded.
 */
public class BlacklistStorage {
  private static volatile BlacklistStorage instance = null;
  private final Provider<ThreadEnforcer> executor;
  private final Provider<BlacklistDatabase> database;
  private final Provider<ErrorLogger> errorReporter;
  /**
   * In-memory copy of the table rows. It is meaningful only once loaded is true, and is guarded by
   * the instance lock.
   */
  private final List<BlacklistEntry> entries;
  // Set once the entries have been read from the database.
  private boolean loaded;
  private InjectionContext injectionContext;
  private final static String tableName =
      BlacklistSchema.BlacklistTable.tableName;
  private final static String packageNameColumn =
      BlacklistSchema.BlacklistTable.BlacklistColumns.packageNameColumn.getName();
  private final static String versionCodeColumn =
      BlacklistSchema.BlacklistTable.BlacklistColumns.versionCodeColumn.getName();
  private final static String reasonColumn =
      BlacklistSchema.BlacklistTable.BlacklistColumns.reasonColumn.getName();
  private final static String authorColumn =
      BlacklistSchema.BlacklistTable.BlacklistColumns.authorColumn.getName();
  private final static String commentColumn =
      BlacklistSchema.BlacklistTable.BlacklistColumns.commentColumn.getName();

  /**
   * Follows the same pattern as the database singleton. The scope entered around the constructor
   * is exited in finally, even if construction throws.
   */
  public static final BlacklistStorage getInstance(
      InjectionContext injector,
      Object scopeAwareInjector) {
    if (instance == null) {
      synchronized (BlacklistStorage.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, injector);
        if (pooledContext != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedInjector);
              instance = new BlacklistStorage(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public BlacklistStorage(
    InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    // Only providers are stored here; each dependency is resolved by get() when it is used, not at
    // construction.
    this.executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.THREAD_ENFORCER, injectionContext);
    this.database = InjectorRegistry.getProvider(BindingIds.BindingKeys.blacklistDatabase, injectionContext);
    this.errorReporter =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.entries = new ArrayList<BlacklistEntry>();
    this.loaded = false;
  }

  public synchronized boolean contains(String packageName, int versionCode) {
    executor.get().assertNotMainThread();
    // The first call triggers the database read; later calls scan the cached list linearly. A
    // stored entry (app.x, 42) matches contains(app.x, 42) but not contains(app.x, 43).
    for (BlacklistEntry entry : loadEntries()) {
      if (entry.packageName.equals(packageName)
          && (entry.versionCode == versionCode)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void remove(String packageName, int versionCode) {
    executor.get().assertNotMainThread();
    // Only the first matching cached entry is removed. The break is required because continuing a
    // for-each loop after remove can throw ConcurrentModificationException.
    for (BlacklistEntry entry : entries) {
      if ((entry.packageName.equals(packageName))
          && (entry.versionCode == versionCode)) {
        entries.remove(entry);
        break;
      }
    }
    SQLiteDatabase db = database.get().getDatabase();
    db.beginTransaction();
    try {
      // Produces ( package_name = ?)  AND ( version_code = ?). Values are bound as arguments, the
      // version code as its decimal string, and every matching row is deleted.
      String whereClause = String.format(
          "( %s = ?) "
              + " AND ( %s = ?)",
          packageNameColumn, versionCodeColumn);
      String[] retrieveColumns = new String[] { packageName, Integer.toString(versionCode) };

      db.delete(tableName, whereClause, retrieveColumns);
      // Marking success before endTransaction commits the delete. If delete throws, the
      // transaction ends without this mark and rolls back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  synchronized void insert(String packageName,
                           int versionCode,
                           int reasonId,
                           String author,
                           String comment) {
    executor.get().assertNotMainThread();
    // Skips duplicates of the same package and version. This call also loads the cache, so the new
    // entry is appended to a list that already reflects the table.
    if (contains(packageName, versionCode)) {
      return;
    }
    SQLiteDatabase db = database.get().getDatabase();
    db.beginTransaction();
    try {
      final ContentValues values = new ContentValues();

      values.put(packageNameColumn, packageName);
      values.put(versionCodeColumn, versionCode);
      values.put(reasonColumn, reasonId);
      values.put(authorColumn, author);
      values.put(commentColumn, comment);

      BlacklistEntry blacklistEntry = null;
      long insertId = db.insert(tableName, null, values);

      // SQLiteDatabase.insert returns -1 on failure. The failure is only logged, the cache is left
      // unchanged, and the transaction is still marked successful.
      if (insertId < 0) {
        errorReporter.get().logWarning(
            "BlacklistStorage",
            "Insert Failed: " + packageName + "/" + versionCode);
      } else {
        blacklistEntry = new BlacklistEntry(
            packageName, versionCode, BlacklistReason.getReasonById(reasonId), author, comment);
        entries.add(blacklistEntry);
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public void add(BlacklistEntry blacklistEntry) {
    executor.get().assertNotMainThread();
    // This method is not synchronized itself; insert takes the lock. The reason is stored as its
    // id and turned back into an enum when read.
    insert(blacklistEntry.packageName, blacklistEntry.versionCode,
        blacklistEntry.reason.getId(), blacklistEntry.author, blacklistEntry.comment);
  }

  synchronized List<BlacklistEntry> loadEntries() {
    // Returns the live cached list, not a copy, which contains scans directly.
    if (loaded) {
      return entries;
    }

    final SQLiteDatabase db = database.get().getDatabase();

    final String[] retrieveColumns = new String[] {
        packageNameColumn,
        versionCodeColumn,
        reasonColumn,
        authorColumn,
        commentColumn
    };

    final Cursor cursor = db.query(tableName, retrieveColumns,
        null, null, null, null, null);
    // A null cursor is treated as an empty table and still marks the cache as loaded, so the query
    // is not retried.
    if (cursor == null) {
      loaded = true;
      return entries;
    }
    try {
      if (!cursor.moveToFirst()) {
        cursor.close();
        loaded = true;
        return entries;
      }

      final int packageNameIdx = cursor.getColumnIndex(packageNameColumn);
      final int versionCodeIdx = cursor.getColumnIndex(versionCodeColumn);
      final int reasonIdx = cursor.getColumnIndex(reasonColumn);
      final int authorIdx = cursor.getColumnIndex(authorColumn);
      final int commentIdx = cursor.getColumnIndex(commentColumn);

      entries.clear();

      while (!cursor.isAfterLast()) {
        String packageName = cursor.getString(packageNameIdx);
        int versionCode = cursor.getInt(versionCodeIdx);
        int reasonId = cursor.getInt(reasonIdx);
        String author = cursor.getString(authorIdx);
        String comment = cursor.getString(commentIdx);

        // Reason ids without a matching constant become UNKNOWN: a row with reason 1 yields
        // DOWNGRADE, and one with 9 yields UNKNOWN.
        BlacklistEntry blacklistEntry = new BlacklistEntry(
            packageName, versionCode, BlacklistReason.getReasonById(reasonId), author, comment);
        entries.add(blacklistEntry);

        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    loaded = true;
    return entries;
  }

  /**
   * These entries are read-only. Use add/remove methods above to modify the list.
   */
  public synchronized ImmutableList<BlacklistEntry> getEntries() {
    executor.get().assertNotMainThread();
    // Copies the cache, so callers cannot change it, and later add or remove calls do not alter a
    // list already returned.
    return ImmutableList.copyOf(loadEntries());
  }

}
