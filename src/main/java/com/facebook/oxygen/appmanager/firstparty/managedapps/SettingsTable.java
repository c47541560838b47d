package com.facebook.oxygen.appmanager.firstparty.managedapps;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectionContext2;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsContract.SettingsContract;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsContract.SettingsContract.SettingsColumns;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.index.Index;
import com.google.common.collect.ImmutableList;

/**
 * The settings table.
 */
public class SettingsTable extends TableDefinition {

  /**
   * Sets the table's column order. ManagedAppsStorage looks columns up by name, so reordering does
   * not affect its reads.
   */
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      SettingsColumns.packageName,
      SettingsColumns.packageSignatureHash,
      SettingsColumns.managedFlags
    );

  private static final ImmutableList<Index> indexes = ImmutableList.of(
      SettingsContract.index
    );

  public static final SettingsTable get(InjectionContext2 injector) {
    return (SettingsTable) Bindings.Resolver.resolve(
        ManagedAppsModule.ModuleIds.settingsTableId,
        injector,
        null
      );
  }

  public static final SettingsTable newInstance(InjectionContext2 injector, Object unused) {
    return new SettingsTable();
  }

  public SettingsTable() {
    // "settings" must match the literal table name used in every ManagedAppsStorage query, insert
    // and delete.
    super("settings", columns, indexes);
  }
}
