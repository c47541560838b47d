package com.facebook.oxygen.common.extras.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * This class provides a helper for storing an Extras string-string pairs, in a sql database table.
 * Each key/value pair of the extras Bundle is stored in a separate row of the database table.
 * The row id (for the extras pair) is shared for all the key/value/extras pair of a bundle.
 *
 * The table is expected to have a row id column, a key column and a value column.
 */
public class ExtrasTable {
  private final DatabaseHelperBase dbHelper;
  private final String tableName;
  private final String rowIdColumn;
  private final String keyColumn;
  private final String valueColumn;

  /**
   * This constructor creates an extras database table helper with the given input parameters.
   * @param dbHelper the instance of the database.
   * @param tableName the name of the table to store the bundle.
   * @param rowIdColumn the name of the column that stores the shared row id.
   * @param keyColumn the name of the column that stores the keys.
   * @param valueColumn the name of the column that stores the value.
   */
  public ExtrasTable(
      DatabaseHelperBase dbHelper,
      String tableName,
      String rowIdColumn,
      String keyColumn,
      String valueColumn) {
    this.dbHelper = dbHelper;
    this.tableName = tableName;
    this.rowIdColumn = rowIdColumn;
    this.keyColumn = keyColumn;
    this.valueColumn = valueColumn;
  }

  /**
   * Get the extras from the table. Note that in case that values are not present for the
   * specific row id, an empty Extras bundle is returned.
   *  @param rowId the row id of the extras to retrieve
   */
  public Extras read(long rowId) {
    final SQLiteDatabase db = this.dbHelper.getDatabase();
    String[] projection = { this.keyColumn, this.valueColumn };
    String selection = this.rowIdColumn + " = ?";
    String[] selectionArguments = { Long.toString(rowId) };

    // Reads every row that shares rowId, one row per key.
    Cursor cursor = db.query(
        this.tableName,
        projection,
        selection,
        selectionArguments,
        null,
        null,
        null);

    // Check if cursor is valid.
    if (cursor == null) {
      return Extras.builder().build();
    }

    // Move to first row.
    if (!cursor.moveToFirst()) {
      cursor.close();
      return Extras.builder().build();
    }

    Map<String, String> map = Maps.newHashMap();
    final int keyIndex = cursor.getColumnIndex(this.keyColumn);
    final int valueIndex = cursor.getColumnIndex(this.valueColumn);
    while (!cursor.isAfterLast()) {
      String key = cursor.getString(keyIndex);
      String value = cursor.getString(valueIndex);
      // Rows with a null key or value are skipped. If a key appears twice, the later row wins.
      if (key != null && value != null) {
        map.put(key, value);
      }
      cursor.moveToNext();
    }
    cursor.close();
    return new Extras(map);
  }


  /**
   * Write the extras in the database table. Each extra key-value pair is stored in a different
   * row of the table.
   * @param rowId the row id of the shared id amongst all extra pairs.
   * @param extras the extras to be stored in the table.
   */
  public void write(long rowId, Extras extras) {
    // Merges into what is stored. Keys missing from extras keep their rows, so call delete(rowId)
    // first to replace the whole set.
    this.write(rowId, extras.getMap());
  }


  /**
   * Write the extras as map in the database table. Each extra key-value pair is stored in a
   * different row of the table.
   * @param rowId the row id of the shared id amongst all extra pairs.
   * @param extras the extras to be stored in the table.
   */
  public void write(long rowId, Map<String, String> extras) {
    final SQLiteDatabase db = this.dbHelper.getDatabase();
    // Deletes and inserts commit together. If any step throws, setTransactionSuccessful is never
    // reached and endTransaction rolls everything back.
    db.beginTransaction();
    try {
      // Delete all keys in the extras.
      for (final String key : extras.keySet()) {
        String selection = this.rowIdColumn + " = ? AND " + this.keyColumn + " = ?";
        String[] selectionArguments = { Long.toString(rowId), key };

        db.delete(this.tableName, selection, selectionArguments);
      }

      // Actually write the extras.
      for (final Map.Entry<String, String> entry : extras.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();

        // A null value leaves the key deleted. Only a plain map can carry one, because Extras
        // never holds nulls.
        if (value == null) {
          continue;
        }

        // Prepare the row values.
        ContentValues values = new ContentValues();
        values.put(this.rowIdColumn, rowId);
        values.put(this.keyColumn, key);
        values.put(this.valueColumn, value);

        db.insert(this.tableName, null, values);
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }


  /**
   * Delete all the extras keys corresponding to the input rowId.
   * @param rowId the rowId of the shared row id amongst all keys to delete.
   */
  public void delete(long rowId) {
    final SQLiteDatabase db = this.dbHelper.getDatabase();
    String whereClause = this.rowIdColumn + " = ?";
    String[] whereClauseArgs = { Long.toString(rowId) };
    // Removes every key for rowId in a single statement, so no transaction is needed.
    db.delete(this.tableName, whereClause, whereClauseArgs);
  }
}
