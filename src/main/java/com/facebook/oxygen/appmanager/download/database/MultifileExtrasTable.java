/*
 * Table definition for multifile_download_extras, using the id, key and value columns and the
 * unique id and key constraint from DatabaseSchemas. getInstance looks up the injector-held
 * instance by multifileExtrasTableKey, and create builds a new one. This class does not override
 * onUpgrade, so upgrades use the base TableDefinition behaviour.
 */
package com.facebook.oxygen.appmanager.download.database;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.download.DownloadModule;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

/**
 * The database table for the multifile download extras.
 */
public class MultifileExtrasTable extends TableDefinition {

  /**
   * The column order is id, key, value, matching the schema.
   */
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.idColumn,
      DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.keyColumn,
      DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.valueColumn);

  public static final MultifileExtrasTable getInstance(InjectionContext injector) {
    return (MultifileExtrasTable) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.multifileExtrasTableKey, injector, null);
  }

  public static final MultifileExtrasTable create(InjectionContext injector,
      Object key) {
    return new MultifileExtrasTable();
  }

  public MultifileExtrasTable() {
    super(DatabaseSchemas.MultifileExtrasSchema.tableName, columns,
        ImmutableList.of(DatabaseSchemas.MultifileExtrasSchema.schema));
  }
}
