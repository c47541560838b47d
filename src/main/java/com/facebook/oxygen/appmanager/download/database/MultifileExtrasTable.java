package com.facebook.oxygen.appmanager.download.database;

import com.facebook.ids.BindingIds;
import com.facebook.inject.InjectionContext2;
import com.facebook.oxygen.appmanager.download.DownloadModule;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.Table;
import com.google.common.collect.ImmutableList;

/**
 * The database table for the multifile download extras.
 */
public class MultifileExtrasTable extends Table {

  /**
   * Built from the shared DatabaseSchemas definitions, so these names match what DownloadExtrasIds
   * reads.
   */
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.idColumn,
      DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.keyColumn,
      DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.valueColumn);

  public static final MultifileExtrasTable getInstance(InjectionContext2 injector) {
    return (MultifileExtrasTable) BindingIds.Lookup.lookup(
        DownloadModule.BindingKeys.multifileExtrasTableKey, injector, null);
  }

  public static final MultifileExtrasTable create(InjectionContext2 injector,
      Object key) {
    return new MultifileExtrasTable();
  }

  /**
   * No onUpgrade override here, unlike DownloadExtrasTable, so every upgrade goes through
   * Table.onUpgrade.
   */
  public MultifileExtrasTable() {
    super(DatabaseSchemas.MultifileExtrasSchema.tableName, columns,
        ImmutableList.of(DatabaseSchemas.MultifileExtrasSchema.schema));
  }
}
