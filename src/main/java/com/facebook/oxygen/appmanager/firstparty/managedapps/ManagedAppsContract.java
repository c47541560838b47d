/*
 * Declares the column and index definitions of the managed apps settings table: a package name and
 * a package signature hash, both required text, plus an integer managed_flags column that defaults
 * to 0. SettingsTable uses these definitions to describe the table, and ManagedAppsStorage uses
 * their names in queries.
 */
package com.facebook.oxygen.appmanager.firstparty.managedapps;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.google.common.collect.ImmutableList;

/**
 * Contract for the managed apps db.
 */
public class ManagedAppsContract {

  public static class SettingsContract {
    /**
     * Index over the package name and signature hash pair, the same two columns ManagedAppsStorage
     * filters on to find and replace a row.
     */
    public static IndexDefinition index = new IndexDefinition(
        ImmutableList.of(
            SettingsColumns.packageName,
            SettingsColumns.packageSignatureHash
          )
      );

    public static class SettingsColumns {
      public static final ColumnDefinition packageName = new ColumnDefinition(
          "package_name",
          "TEXT NOT NULL"
        );

      public static final ColumnDefinition packageSignatureHash = new ColumnDefinition(
          "package_signature_hash",
          "TEXT NOT NULL"
        );

      public static final ColumnDefinition managedFlags = new ColumnDefinition(
          "managed_flags",
          "INTEGER DEFAULT 0 NOT NULL"
        );
    }
  }
}
