/*
 * Holds the journal table name and its four column definitions, each a column name paired with its
 * SQL type, which JournalStore gathers into its table definition.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal2;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;

public class JournalContract {
  public static class Journal {
    public static String tableName = "journal";

    public static class Columns {

      /**
       * The database assigns _id on insert, and the values increase with each new row.
       */
      public static ColumnDefinition idColumn =
          new ColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");

      public static ColumnDefinition timestampColumn =
          new ColumnDefinition("timestamp", "INTEGER");

      public static ColumnDefinition eventColumn =
          new ColumnDefinition("event", "TEXT");

      public static ColumnDefinition dataColumn =
          new ColumnDefinition("data", "TEXT");
    }
  }
}
