/*
 * Stores and looks up crash-reporter rows keyed by package name, package signature and process
 * name, each holding a session id and an expiration time. findEntry opens a transaction, deletes
 * rows that expired before the clock's current time, then queries for an unexpired row with the
 * requested key. store upserts a row with SQLite replace and uses no transaction. Both get the
 * database from the crash-reporter database provider on each call and report failures to the error
 * logger instead of throwing. getInstance creates one shared instance lazily.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class AddedDataStorage {
  private static volatile AddedDataStorage instance;
  /**
   * Matches the whole primary key and keeps only rows whose expiration is at or after the bound
   * time; the four placeholders are bound in the order name, signature, process, now.
   */
  private static final String keyWhereClause = "(" + CrashReporterContract.Tables.Columns.packageName.getName() + "=?) AND (" + CrashReporterContract.Tables.Columns.packageSignature.getName() + "=?) AND (" + CrashReporterContract.Tables.Columns.processName.getName() + "=?) AND (" + CrashReporterContract.Tables.Columns.expirationMillis.getName() + ">=?)";
  /**
   * Deletes only rows expiring strictly before the bound time, the exact complement of the >= test
   * in keyWhereClause.
   */
  private static final String expirationWhereClause = "(" + CrashReporterContract.Tables.Columns.expirationMillis.getName() + "<?)";
  /**
   * This field initializer runs before the constructor body, and unlike the other two providers it
   * is requested without this instance's scope.
   */
  private final Provider<CrashReporterDatabase> databaseProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CRASH_REPORTER_DATABASE);
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<Clock> clock;
  private InjectionContext scope;

  /**
   * Double-checked lazy singleton: the volatile field is read without the lock, and under the lock
   * the instance is built only when obtain returns a non-null pooled context, which is always
   * released afterward; otherwise the current field value, possibly null, is returned.
   */
  public static final AddedDataStorage getInstance(InjectionContext injectionContext, Object __unused) {
    if (instance == null)
      {
        synchronized (AddedDataStorage.class) {
          PooledInjectionContext pic = PooledInjectionContext.obtain(instance, injectionContext);
          if (pic != null)
            {
              try {
                InjectionContext injectionContext2 = injectionContext.getScopedInjector();
                try {
                  // The constructor runs between enterScope and exitScope, and the finally exits
                  // the scope even if construction throws.
                  InjectorRegistry.enterScope(injectionContext2);
                  instance = new AddedDataStorage(injectionContext2);
                } finally {
                  InjectorRegistry.exitScope();
                }
              } finally {
                pic.release();
              }
            }
        }
      }
    return instance;
  }
  public AddedDataStorage(InjectionContext injectionContext) {
    // Child context of the given one, used to look up the logger and clock providers; each use
    // calls get() on them.
    this.scope = new InjectionContext(0, injectionContext);
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
    this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK, this.scope);
  }


  /**
   * Returns the unexpired row for the key, or null when no row matches, the cursor is null, the
   * stored key differs or the session id is missing. Only a found, well-formed row marks the
   * transaction successful, so a null returned from inside the try rolls back the expiration purge
   * too.
   */
  public AddedData findEntry(String packageName, String packageSignature, String processName) {
    SQLiteDatabase db = this.databaseProvider.get().getDatabase();
    db.beginTransaction();
    // Expired rows are purged before looking up the entry.
    this.deleteExpired(db);
    // Null columns selects every column. If the clock reads 1000 for both the purge and this
    // query, a row expiring at 999 was just deleted and one expiring at 1000 matches.
    Cursor cursor = db.query("crashreporter", null, keyWhereClause, new String[] { packageName, packageSignature, processName, String.valueOf(this.clock.get().now()) }, null, null, null);
    if (cursor == null)
      {
        this.errorReporter.get().reportError("CrashReporterAddedDataStorage_NULL_CURSOR", "Null cursor for query: " + packageName + "/" + packageSignature);
        return null;
      } else
      {
        try
          {
            if (cursor.moveToFirst())
              {
                String foundPackageName = cursor.getString(cursor.getColumnIndex(CrashReporterContract.Tables.Columns.packageName.getName()));
                String foundPackageSignature = cursor.getString(cursor.getColumnIndex(CrashReporterContract.Tables.Columns.packageSignature.getName()));
                String foundProcessName = cursor.getString(cursor.getColumnIndex(CrashReporterContract.Tables.Columns.processName.getName()));
                String foundAslSessionId = cursor.getString(cursor.getColumnIndex(CrashReporterContract.Tables.Columns.aslSessionId.getName()));
                long expirationMillis = cursor.getLong(cursor.getColumnIndex(CrashReporterContract.Tables.Columns.expirationMillis.getName()));
                // Rechecks that the returned key equals the requested one; a mismatch is logged
                // with both keys and yields null.
                if ((packageName.equals(foundPackageName)) && (packageSignature.equals(foundPackageSignature)) && (processName.equals(foundProcessName)))
                  {
                    // The column is declared NOT NULL, yet a null session id is still checked and
                    // reported instead of building an AddedData.
                    if (foundAslSessionId == null)
                      {
                        this.errorReporter.get().reportError("CrashReporterAddedDataStorage_WRONG_QUERY_RESULT", "Missing AslSessionId for: " + describeKey(packageName, packageSignature, processName));
                        return null;
                      }
                    AddedData result = new AddedData(foundPackageName, foundPackageSignature, foundProcessName, foundAslSessionId, expirationMillis);
                    // The primary key permits one row per key, so a second row is only logged with
                    // the total count and the first row is still returned.
                    if (cursor.moveToNext())
                      this.errorReporter.get().reportError("CrashReporterAddedDataStorage_MULTIPLE_QUERY_RESULT", "Multiple results: " + describeKey(packageName, packageSignature, processName) + "=" + cursor.getCount());
                    // Commits, keeping the rows deleted by the purge at the start of the
                    // transaction.
                    db.setTransactionSuccessful();
                    return result;
                  }
                this.errorReporter.get().reportError("CrashReporterAddedDataStorage_WRONG_QUERY_RESULT", "Expected: " + describeKey(packageName, packageSignature, processName) + ", Actual: " + describeKey(foundPackageName, foundPackageSignature, foundProcessName));
                return null;
              }

            return null;
          }
        finally
          {
            // Closing the cursor before ending the transaction happens on every path that enters
            // the try.
            cursor.close();
            db.endTransaction();
          }

      }
  }

  /**
   * replace removes any existing row with the same package, signature and process and inserts this
   * one, so storing the same key again overwrites its session id and expiration.
   */
  public void store(AddedData data) {
    SQLiteDatabase db = this.databaseProvider.get().getDatabase();
    ContentValues values = new ContentValues();
    values.put(CrashReporterContract.Tables.Columns.packageName.getName(), data.packageName);
    values.put(CrashReporterContract.Tables.Columns.packageSignature.getName(), data.packageSignature);
    values.put(CrashReporterContract.Tables.Columns.processName.getName(), data.processName);
    values.put(CrashReporterContract.Tables.Columns.aslSessionId.getName(), data.aslSessionId);
    values.put(CrashReporterContract.Tables.Columns.expirationMillis.getName(), Long.valueOf(data.expirationMillis));
    // replace returns -1 on failure, the only case reported here; nothing is thrown to the caller.
    long result = db.replace("crashreporter", null, values);
    if (result < 0L)
      {
        this.errorReporter.get().reportError("CrashReporterAddedDataStorage_UPSERT_FAILED", "Failed to insert or update crash data for " + describeKey(data.packageName, data.packageSignature, data.processName));
      }
  }

  /**
   * Called only from findEntry inside its transaction, so these deletions commit or roll back
   * along with the lookup.
   */
  private void deleteExpired(SQLiteDatabase database) {
    database.delete("crashreporter", expirationWhereClause, new String[] { String.valueOf(this.clock.get().now()) });
  }

  /**
   * Joins the key parts for error messages, for example a, b and c give a/b/c.
   */
  private static String describeKey(String packageName, String packageSignature, String processName) {
    return packageName + "/" + packageSignature + "/" + processName;
  }

}
