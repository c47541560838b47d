/*
 * Names the blacklist table and its six columns with their SQL types. The storage reads column
 * names from these definitions, and the table definition lists the same objects, so a rename here
 * changes both the table and every query. The storage never reads the autoincrementing _id column.
 */
package com.facebook.oxygen.appmanager.update.blacklist.storage;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;

public class BlacklistSchema {

  public static class BlacklistTable {
    public static String tableName = "package_update_blacklist";

    public static class BlacklistColumns {
      public static ColumnDefinition idColumn =
          new ColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");

      public static ColumnDefinition packageNameColumn =
          new ColumnDefinition("package_name", "TEXT");

      public static ColumnDefinition versionCodeColumn =
          new ColumnDefinition("version_code", "INTEGER");

      public static ColumnDefinition reasonColumn =
          new ColumnDefinition("reason", "INTEGER");

      public static ColumnDefinition authorColumn =
          new ColumnDefinition("author", "TEXT");

      public static ColumnDefinition commentColumn =
          new ColumnDefinition("comment", "TEXT");
    }
  }

}
