/*
 * Key-value extras view over download_extras. It passes that table and its id, key and value
 * column names to ExtrasTable, and getIds reads the table's distinct download ids through the same
 * ExtrasStore.
 */
package com.facebook.oxygen.appmanager.download.extras;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.download.database.DatabaseSchemas;
import com.facebook.oxygen.common.extras.store.ExtrasTable;

import java.util.Set;

/**
 * The extras table backed by the download extras table.
 */
public class MultifileDownloadIds extends ExtrasTable {

  /**
   * Also kept in this class so getIds can query the store directly.
   */
  private final ExtrasStore store;

  public static final MultifileDownloadIds create(InjectionContext injector,
      Object key) {
    return new MultifileDownloadIds(ExtrasStore.getInstance(injector));
  }

  public MultifileDownloadIds(
      ExtrasStore store) {
    super(store,
        DatabaseSchemas.DownloadExtrasSchema.tableName,
        DatabaseSchemas.DownloadExtrasSchema.DownloadExtrasColumns.idColumn.getName(),
        DatabaseSchemas.DownloadExtrasSchema.DownloadExtrasColumns.keyColumn.getName(),
        DatabaseSchemas.DownloadExtrasSchema.DownloadExtrasColumns.valueColumn
            .getName());
    this.store = store;
  }

  /** Gets the ids stored in the download extras table. */
  public Set<Long> getIds() {
    // Delegates to ExtrasStore.getIds with the download_id column and gets back a set of distinct
    // ids, which is empty when the table has no rows.
    return store.getIds(DatabaseSchemas.DownloadExtrasSchema.tableName,
        DatabaseSchemas.DownloadExtrasSchema.DownloadExtrasColumns.idColumn.getName());
  }
}
