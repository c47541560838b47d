package com.facebook.oxygen.common.database.helper;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

/**
 * A named, versioned group of tables within a database. Its version is kept apart from the other
 * schemas of the same database.
 */
public class DatabaseSchema {
  private final String name;
  private final int version;
  private final ImmutableList<? extends TableDefinition> tables;

  public DatabaseSchema(String name, int version, ImmutableList<? extends TableDefinition> tables) {
    this.name = name;
    this.version = version;
    this.tables = tables;
  }

  public String getName() {
    return name;
  }

  public int getVersion() {
    return version;
  }

  protected void onCreate(SQLiteDatabase db) {
    for (TableDefinition table : tables) {
      table.onCreate(db);
    }
  }

  /** Called for any change of version, a downgrade included; by default each table upgrades. */
  protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    for (TableDefinition table : tables) {
      table.onUpgrade(db, oldVersion, newVersion);
    }
  }
}
