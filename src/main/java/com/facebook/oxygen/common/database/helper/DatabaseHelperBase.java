/*
 * Opens one SQLite file that holds several schemas, each with its own version. The superclass is
 * always given file version 1, so the schema versions are kept as rows of VERSIONS_TABLE instead.
 * The first getDatabase call compares each schema's stored row with its declared version and
 * creates or upgrades the schema inside a transaction. Calls are serialized, so the check runs
 * only once per helper after it has succeeded.
 */
package com.facebook.oxygen.common.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableList;

/**
 * Opens a database file holding one or more schemas. Each schema's version is kept in a table of
 * the file, and the first {@link #getDatabase()} creates or upgrades the schemas as needed.
 */
public class DatabaseHelperBase extends SQLiteOpenHelper {
  /**
   * Has one row per schema name; the version column holds the last schema version that was set up
   * successfully.
   */
  private static final String VERSIONS_TABLE = "schema_versions";

  private final DatabaseThreadGuard threadGuard;
  private final ErrorLogger errorLogger;
  private final ImmutableList<? extends DatabaseSchema> schemas;
  /**
   * This is set only after every schema has been checked without throwing, so a failed setup is
   * tried again on the next getDatabase call.
   */
  private boolean schemasChecked;

  public DatabaseHelperBase(
      Context context,
      DatabaseThreadGuard threadGuard,
      ErrorLogger errorLogger,
      ImmutableList<? extends DatabaseSchema> schemas,
      String name) {
    super(context, name, null, 1);
    this.threadGuard = threadGuard;
    this.errorLogger = errorLogger;
    this.schemas = schemas;
  }

  /** Returns the open database; must not be called on the UI thread. */
  public synchronized SQLiteDatabase getDatabase() {
    // The check comes before anything else, so a call from the UI thread never opens or migrates
    // the file.
    threadGuard.assertNotOnUiThread();
    SQLiteDatabase db = getWritableDatabase();
    if (!schemasChecked) {
      for (DatabaseSchema schema : schemas) {
        checkSchema(db, schema);
      }
      // This point is reached only if no checkSchema call threw.
      schemasChecked = true;
    }
    return db;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // This runs once, when the file is first created, and gives checkSchema its table to read.
    db.execSQL(
        "CREATE TABLE " + VERSIONS_TABLE + " (name TEXT PRIMARY KEY, version INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  private void checkSchema(SQLiteDatabase db, DatabaseSchema schema) {
    // Zero means no row was found, so the schema has never been set up in this file.
    int stored = 0;
    Cursor cursor =
        db.query(VERSIONS_TABLE, new String[] {"version"}, "name = ?",
            new String[] {schema.getName()}, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        stored = cursor.getInt(0);
      }
    } finally {
      cursor.close();
    }
    // When the versions match there is nothing to do. For example, stored 3 with declared 3
    // returns here, but stored 2 with declared 3, or stored 4 with declared 3, goes on to
    // onUpgrade.
    if (stored == schema.getVersion()) {
      return;
    }

    // The schema change and its version row commit together. If either fails, both roll back and
    // the stored version stays as it was.
    db.beginTransaction();
    try {
      if (stored == 0) {
        schema.onCreate(db);
      } else {
        schema.onUpgrade(db, stored, schema.getVersion());
      }
      ContentValues values = new ContentValues();
      values.put("name", schema.getName());
      values.put("version", schema.getVersion());
      // Replacing on conflict turns an existing row for this name into the new version instead of
      // failing on the primary key.
      db.insertWithOnConflict(VERSIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      errorLogger.logError("DatabaseHelperBase", "Failed to set up schema " + schema.getName(), e);
      // The error is rethrown after logging. endTransaction then rolls back, because
      // setTransactionSuccessful was never reached.
      throw e;
    } finally {
      db.endTransaction();
    }
  }
}
