/*
 * Key-value extras view over multifile_download_extras. It passes that table and its id, key and
 * value column names to ExtrasTable, and getIds reads the table's distinct ids through the same
 * ExtrasStore.
 */
package com.facebook.oxygen.appmanager.download.extras;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.download.database.DatabaseSchemas;
import com.facebook.oxygen.common.extras.store.ExtrasTable;

import java.util.Set;

/**
 * The extras table backed by the multifile download extras table.
 */
public class DownloadExtrasIds extends ExtrasTable {

  /**
   * Also kept in this class so getIds can query the store directly.
   */
  private final ExtrasStore store;

  public static final DownloadExtrasIds create(InjectionContext injector,
      Object key) {
    return new DownloadExtrasIds(ExtrasStore.getInstance(injector));
  }


  public DownloadExtrasIds(
      ExtrasStore store) {
    super(store,
        DatabaseSchemas.MultifileExtrasSchema.tableName,
        DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.idColumn
            .getName(),
        DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.keyColumn
            .getName(),
        DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.valueColumn
            .getName());
    this.store = store;
  }

  /** Gets the ids stored in the multifile download extras table. */
  public Set<Long> getIds() {
    // Delegates to ExtrasStore.getIds with this table's id column and gets back a set of distinct
    // ids, which is empty when the table has no rows.
    return store.getIds(DatabaseSchemas.MultifileExtrasSchema.tableName,
        DatabaseSchemas.MultifileExtrasSchema.MultifileExtrasColumns.idColumn.getName());
  }
}
