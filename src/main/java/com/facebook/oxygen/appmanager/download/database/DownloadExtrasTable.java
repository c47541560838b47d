/*
 * Table definition for download_extras, built from the column list and unique constraint in
 * DatabaseSchemas. getInstance fetches the instance the injector holds under
 * downloadExtrasTableKey, and create constructs a new table on each call.
 */
package com.facebook.oxygen.appmanager.download.database;

import com.facebook.bindings.BindingIds;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.download.DownloadModule;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

/**
 * The database table for the download extras.
 */
public class DownloadExtrasTable extends TableDefinition {
  /**
   * The column order is id, key, value, matching the schema.
   */
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      DatabaseSchemas.DownloadExtrasSchema.DownloadExtrasColumns.idColumn,
      DatabaseSchemas.DownloadExtrasSchema.DownloadExtrasColumns.keyColumn,
      DatabaseSchemas.DownloadExtrasSchema.DownloadExtrasColumns.valueColumn);

  public static final DownloadExtrasTable getInstance(InjectionContext injector) {
    return (DownloadExtrasTable) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.downloadExtrasTableKey, injector, null);
  }

  public static final DownloadExtrasTable create(InjectionContext injector,
      Object key) {
    return new DownloadExtrasTable();
  }

  public DownloadExtrasTable() {
    super(DatabaseSchemas.DownloadExtrasSchema.tableName, columns,
        ImmutableList.of(DatabaseSchemas.DownloadExtrasSchema.schema));
  }

  /**
   * With Version.version at 2, an oldVersion of 1 or 2 leaves this table untouched, while an
   * oldVersion of 3 runs the base upgrade.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrades from versions up to the current database version are skipped.
    if (oldVersion > DownloadsDatabase.Version.version) {
      super.onUpgrade(db, oldVersion, newVersion);
    }
  }
}
