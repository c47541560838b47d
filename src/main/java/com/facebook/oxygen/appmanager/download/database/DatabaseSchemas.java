/*
 * Holds the table names, column definitions and uniqueness constraints for two key-value extras
 * tables, download_extras and multifile_download_extras. Each table stores rows of an INTEGER id
 * plus TEXT key and value, and its unique constraint allows one row per id and key pair. The table
 * definitions and the extras id readers all take their names from these fields, so a change here
 * changes both the schema and the queries.
 */
package com.facebook.oxygen.appmanager.download.database;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.facebook.oxygen.common.database.schema.constraints.UniqueConstraint;
import com.google.common.collect.ImmutableList;

/**
 * The schemata of tables.
 */
public class DatabaseSchemas {

  /**
   * The schema of the download extras table.
   */
  public static class DownloadExtrasSchema {
    public static String tableName = "download_extras";

    public static class DownloadExtrasColumns {
      public static ColumnDefinition idColumn =
          new ColumnDefinition("download_id", "INTEGER");
      public static ColumnDefinition keyColumn =
          new ColumnDefinition("key", "TEXT");
      public static ColumnDefinition valueColumn =
          new ColumnDefinition("value", "TEXT");
    }

    /**
     * For example, a second row with download_id 7 and key "a" violates this constraint, while id
     * 7 with key "b" does not.
     */
    public static TableConstraint schema =
        new UniqueConstraint(ImmutableList.of(
            DownloadExtrasColumns.idColumn, DownloadExtrasColumns.keyColumn));
  }

  /**
   * The schema of the multifile download extras table.
   */
  public static class MultifileExtrasSchema {
    public static String tableName = "multifile_download_extras";

    public static class MultifileExtrasColumns {
      public static ColumnDefinition idColumn =
          new ColumnDefinition("multifile_download_id", "INTEGER");
      public static ColumnDefinition keyColumn = new ColumnDefinition("key", "TEXT");
      public static ColumnDefinition valueColumn = new ColumnDefinition("value", "TEXT");
    }

    /**
     * The same rule applies here, keyed on multifile_download_id and key.
     */
    public static TableConstraint schema =
        new UniqueConstraint(ImmutableList.of(
            MultifileExtrasColumns.idColumn, MultifileExtrasColumns.keyColumn));
  }
}
