/*
 * Reads and writes managed app records in the "settings" table of ManagedAppsDatabase, one row per
 * package name and signature hash pair, each holding an integer of managed flags. findApp looks up
 * a single pair, getAllApps loads every row and keeps a copy in memory, and saveApp and saveAll
 * replace rows inside SQLite transactions. The allAppsLoaded flag ties these together: every write
 * clears it, so the next getAllApps reloads from the database. Failures are reported through the
 * error logger and turned into absent, empty or false results rather than thrown.
 */
package com.facebook.oxygen.appmanager.firstparty.managedapps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsContract.SettingsContract.SettingsColumns;
import com.facebook.oxygen.appmanager.firstparty.managedapps.contract.ManagedApp;
import com.facebook.oxygen.common.database.schema.Selections;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Database backed storage for managed applications.
 */

public class ManagedAppsStorage {

  /**
   * volatile for the unlocked first check in getInstance.
   */
  private static volatile ManagedAppsStorage instance;
  private final Provider<ManagedAppsDatabase> databaseProvider;
  private final Provider<ErrorLogger> errorReporter;
  /**
   * Copy of the last full load. It is valid only while allAppsLoaded is true, and it is changed
   * only inside the synchronized getAllApps.
   */
  private final List<ManagedApp> cachedApps;
  private boolean allAppsLoaded;
  private InjectionContext injectionContext;

  /**
   * Creates the shared instance under a class lock when the field is still null, entering the
   * scoped injector while the constructor runs and exiting it in finally. If obtain returns null,
   * nothing is built and the current value, possibly null, is returned.
   */
  public static final ManagedAppsStorage getInstance(
    InjectionContext injector,
    Object unused
  ) {
    if (instance == null) {
      synchronized (ManagedAppsStorage.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedInjector);
              instance = new ManagedAppsStorage(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public ManagedAppsStorage(InjectionContext userScope) {
    // Dependencies are resolved lazily through a new InjectionContext over the user scope, so the
    // database is not fetched until first use.
    injectionContext = new InjectionContext(0, userScope);
    this.databaseProvider = InjectorRegistry.getLazy(
        BindingKeys.managedAppsDatabase,
        injectionContext
      );
    this.errorReporter = InjectorRegistry.getLazy(
        BindingKeys.ERROR_LOGGER,
        injectionContext
      );

    cachedApps = new ArrayList<>();
    allAppsLoaded = false;
  }

  /**
   * Finds a previously saved app in the database.
   *
   * @param packageName The package name
   * @param packageSignatureHash  The package signature.
   */
  public com.google.common.base.Optional<ManagedApp> findApp(
    String packageName,
    String packageSignatureHash
  ) {
    // A null or empty name or hash returns absent without touching the database.
    if (TextUtils.isEmpty(packageName) ||
        TextUtils.isEmpty(packageSignatureHash)) {
      return com.google.common.base.Optional.absent();
    }

    final ManagedApp app;
    SQLiteDatabase database = databaseProvider.get().getDatabase();
    Selections.SelectionBuilder selectionBuilder = Selections.newBuilder();

    selectionBuilder.add(
        SettingsColumns.packageName.equalTo(packageName)
      );

    selectionBuilder.add(
        SettingsColumns.packageSignatureHash
          .equalTo(packageSignatureHash)
      );

    // Selects all columns of the rows matching both the package name and the signature hash.
    Cursor cursor = database.query(
        "settings",
        null,
        selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(),
        null,
        null,
        null
      );

    if (cursor == null) {
      errorReporter.get().logWarning(
          "ManagedAppsStorage_NULL_CURSOR",
          "Null cursor for query: " + packageName + "/" + packageSignatureHash
        );
      return com.google.common.base.Optional.absent();
    }

    try {
      // No matching row yields absent; the finally block still closes the cursor.
      if (!cursor.moveToFirst()) {
        return com.google.common.base.Optional.absent();
      }

      int packageNameColIndex = cursor.getColumnIndex(
          SettingsColumns.packageName.getName()
        );

      int packageSignatureHashColIndex = cursor.getColumnIndex(
          SettingsColumns.packageSignatureHash.getName()
        );

      int managedFlagsColIndex = cursor.getColumnIndex(
          SettingsColumns.managedFlags.getName()
        );

      String actualName = cursor.getString(packageNameColIndex);
      String actualSignature = cursor.getString(packageSignatureHashColIndex);
      int managedFlags = cursor.getInt(managedFlagsColIndex);

      // A mismatch is only logged; the row's own values, not the requested ones, are returned.
      if (!actualName.equals(packageName) ||
          !actualSignature.equals(packageSignatureHash)) {
        errorReporter.get().logWarning(
            "ManagedAppsStorage_WRONG_QUERY_RESULT",
            "Expected: " +
                packageName +
                "/" +
                packageSignatureHash +
                ", actual: " +
                actualName +
                "/" +
                actualSignature
          );
      }

      app = new ManagedApp(actualName, actualSignature, managedFlags);

      // When more than one row matches, only the first is returned and the total row count is
      // logged.
      if (cursor.moveToNext()) {
        errorReporter.get().logWarning(
            "ManagedAppsStorage_MULTIPLE_QUERY_RESULT",
            "Multiple results: " +
                packageName +
                "/" +
                packageSignatureHash +
                "=" +
                cursor.getCount()
          );
      }
    } finally {
      cursor.close();
    }

    return Optional.of(app);
  }


  /**
   * Returns the cached list while allAppsLoaded is true; otherwise it reads the whole table. On a
   * cache hit the cachedApps object itself is returned, whereas a load returns a fresh list.
   */
  public synchronized List<ManagedApp> getAllApps() {
    if (allAppsLoaded) {
      return cachedApps;
    }

    final List<ManagedApp> allApps;
    SQLiteDatabase db = databaseProvider.get().getDatabase();

    Cursor cursor = db.query(
        "settings",
        null,
        null,
        null,
        null,
        null,
        null
      );

    allApps = new ArrayList<>();

    // A null cursor still marks the load as done, so later calls return cachedApps without
    // querying again until a write clears the flag.
    if (cursor == null) {
      allAppsLoaded = true;
      errorReporter.get().logWarning(
          "ManagedAppsStorage_NULL_CURSOR",
          "Null cursor for full query."
        );
      return allApps;
    }

    try {
      // An empty table counts as a finished load with an empty cache.
      if (!cursor.moveToFirst()) {
        cursor.close();
        allAppsLoaded = true;
        cachedApps.clear();
        return allApps;
      }

      int packageNameColIndex = cursor.getColumnIndex(
          SettingsColumns.packageName.getName()
        );

      int packageSignatureHashColIndex = cursor.getColumnIndex(
          SettingsColumns.packageSignatureHash.getName()
        );

      int managedFlagsColIndex = cursor.getColumnIndex(
          SettingsColumns.managedFlags.getName()
        );

      do {
        allApps.add(
            new ManagedApp(
                cursor.getString(packageNameColIndex),
                cursor.getString(packageSignatureHashColIndex),
                cursor.getInt(managedFlagsColIndex)
              )
          );
      } while (cursor.moveToNext());

      // The cache is refilled only after every row has been read. If reading throws, allAppsLoaded
      // stays false and the next call queries again.
      allAppsLoaded = true;
      cachedApps.clear();
      cachedApps.addAll(allApps);
    } finally {
      cursor.close();
    }

    return allApps;
  }

  public synchronized void saveAll(List<ManagedApp> apps) {
    DebugLogger.debug(
      "ManagedAppsStorage",
      "saveAll()"
    );
    // Clearing the flag first makes the next getAllApps reload, even if this write fails.
    allAppsLoaded = false;
    SQLiteDatabase db = databaseProvider.get().getDatabase();

    db.beginTransaction();

    try {
      // Every row is deleted and the given list is written back inside one transaction; saveApp
      // opens a nested transaction for each app.
      db.delete(
          "settings",
          null,
          null
        );

      for (ManagedApp app : apps) {
        // If any nested transaction ends without setTransactionSuccessful, Android SQLite rolls
        // back the whole outer transaction at endTransaction. A false return from saveApp
        // therefore undoes the delete and all the other inserts.
        saveApp(app);
      }

      db.setTransactionSuccessful();
    } catch (Exception exception) {
      DebugLogger.error("ManagedAppsStorage", "Failed to save managed apps.", exception);
      errorReporter.get().logError(
          "ManagedAppsStorage_TRANSACTION_FAILED",
          "Failed to save managed apps",
          exception
        );
    } finally {
      db.endTransaction();
    }
  }

  public synchronized boolean saveApp(ManagedApp app) {
      // Replaces the row for this name and hash pair by deleting and then inserting in one
      // transaction, so a failed insert keeps the old row.
      allAppsLoaded = false;
      SQLiteDatabase db = databaseProvider.get().getDatabase();
      db.beginTransaction();

      try {
        Selections.SelectionBuilder selectionBuilder = buildSelection(
            app.getPackageName(),
            app.getSignatureHash()
          );

        db.delete(
            "settings",
            selectionBuilder.getSelection(),
            selectionBuilder.getSelectionArgs()
          );

        ContentValues values = new ContentValues();

        values.put(
            SettingsColumns.packageName.getName(),
            app.getPackageName()
          );

        values.put(
            SettingsColumns.packageSignatureHash.getName(),
            app.getSignatureHash()
          );

        values.put(
            SettingsColumns.managedFlags.getName(),
            app.getManagedFlags()
          );

        long rowId = db.insert(
            "settings",
            null,
            values
          );

        // insert returns -1 on failure. Returning here skips setTransactionSuccessful, so
        // endTransaction rolls back the delete as well.
        if (rowId < 0) {
          errorReporter.get().logWarning(
              "ManagedAppsStorage_INSERTION_FAILED",
              "Failed to insert managed app for " +
                  app.getPackageName() +
                  "/" +
                  app.getSignatureHash()
            );

          return false;
        }

        db.setTransactionSuccessful();
      } catch (Exception exception) {
        errorReporter.get().logError(
            "ManagedAppsStorage_TRANSACTION_FAILED",
            "Failed to save managed app",
            exception
          );

        return false;
      } finally {
        db.endTransaction();
      }

      // Reached only after the transaction was marked successful and ended.
      return true;
  }

  /**
   * Matches both the package name and the signature hash, the same filter findApp builds inline.
   */
  private Selections.SelectionBuilder buildSelection(
    String packageName,
    String packageSignatureHash
  ) {
    Selections.SelectionBuilder selectionBuilder = Selections.newBuilder();
    selectionBuilder.add(
        SettingsColumns.packageName.equalTo(packageName)
      );

    selectionBuilder.add(
        SettingsColumns.packageSignatureHash
          .equalTo(packageSignatureHash)
      );
    return selectionBuilder;
  }
}
