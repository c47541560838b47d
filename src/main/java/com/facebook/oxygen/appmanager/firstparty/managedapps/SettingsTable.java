/*
 * Describes the "settings" table of the managed apps database: three columns (package name,
 * signature hash, managed flags) and one index on the name and hash pair, all taken from
 * ManagedAppsContract. get fetches the shared instance by settingsTableId, and newInstance ignores
 * its arguments and builds a new one.
 */
package com.facebook.oxygen.appmanager.firstparty.managedapps;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsContract.SettingsContract;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsContract.SettingsContract.SettingsColumns;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.google.common.collect.ImmutableList;

/**
 * The settings table.
 */
public class SettingsTable extends TableDefinition {

  /**
   * Column order follows the contract's declarations. ManagedAppsStorage reads columns by name,
   * not by position.
   */
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      SettingsColumns.packageName,
      SettingsColumns.packageSignatureHash,
      SettingsColumns.managedFlags
    );

  private static final ImmutableList<IndexDefinition> indexes = ImmutableList.of(
      SettingsContract.index
    );

  public static final SettingsTable get(InjectionContext injector) {
    return (SettingsTable) InjectorRegistry.getInstance(
        ManagedAppsModule.ModuleIds.settingsTableId,
        injector,
        null
      );
  }

  public static final SettingsTable newInstance(InjectionContext injector, Object unused) {
    return new SettingsTable();
  }

  public SettingsTable() {
    // "settings" is the same literal table name that ManagedAppsStorage uses in its queries,
    // deletes and inserts, so renaming it here requires changing those calls too.
    super("settings", columns, indexes);
  }
}
