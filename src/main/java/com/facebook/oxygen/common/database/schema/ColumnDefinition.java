package com.facebook.oxygen.common.database.schema;

import android.database.Cursor;

/** A column of a table: its name and its SQL type with any column constraints. */
public class ColumnDefinition {
  private final String name;
  private final String type;

  public ColumnDefinition(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  /** A selection matching rows whose value in this column equals the given one. */
  public Selections.Selection equalTo(String value) {
    return new Selections.Selection(name + " = ?", value);
  }

  public String getString(Cursor cursor) {
    return cursor.getString(cursor.getColumnIndexOrThrow(name));
  }

  public long getLong(Cursor cursor) {
    return cursor.getLong(cursor.getColumnIndexOrThrow(name));
  }

  /** The column name, so a definition can stand in SQL text as is. */
  @Override
  public String toString() {
    return name;
  }
}
