package com.facebook.oxygen.common.database.schema;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A table of a schema: its columns, and its table constraints ({@link TableConstraint}) or indexes
 * ({@link IndexDefinition}).
 */
public class TableDefinition {
  private final String name;
  private final ImmutableList<ColumnDefinition> columns;
  private final List<?> parts;

  public TableDefinition(String name, ImmutableList<ColumnDefinition> columns) {
    this(name, columns, ImmutableList.of());
  }

  public TableDefinition(String name, ImmutableList<ColumnDefinition> columns, List<?> parts) {
    this.name = name;
    this.columns = columns;
    this.parts = parts;
  }

  public String getName() {
    return name;
  }

  public void onCreate(SQLiteDatabase db) {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (");
    for (int i = 0; i < columns.size(); i++) {
      ColumnDefinition column = columns.get(i);
      sql.append(i == 0 ? "" : ", ").append(column.getName()).append(' ').append(column.getType());
    }
    for (Object part : parts) {
      if (part instanceof TableConstraint) {
        sql.append(", ").append(((TableConstraint) part).getSql());
      }
    }
    db.execSQL(sql.append(")").toString());
    for (Object part : parts) {
      if (part instanceof IndexDefinition) {
        db.execSQL(((IndexDefinition) part).getCreateSql(name));
      }
    }
  }

  /** By default the table is dropped and created anew, losing its rows. */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(statementFor(name));
    onCreate(db);
  }

  public static String getAddColumnSql(String table, ColumnDefinition column) {
    return "ALTER TABLE " + table + " ADD COLUMN " + column.getName() + " " + column.getType();
  }

  /** The statement that drops the named table, e.g. one no longer in the schema. */
  public static String statementFor(String table) {
    return "DROP TABLE IF EXISTS " + table;
  }
}
