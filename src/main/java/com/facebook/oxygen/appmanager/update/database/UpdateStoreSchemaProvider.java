/*
 * ExtrasTable over the update-extras table, keyed by update id with key and value columns.
 * UpdateInfoStore stores each update's extras through it, including created_ts, and reads them
 * back when restoring. It is built once, from the helper looked up through InjectorRegistry, under
 * the same locked, pooled-context scheme.
 */
package com.facebook.oxygen.appmanager.update.database;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesExtrasContract;
import com.facebook.oxygen.common.extras.store.ExtrasTable;

public class UpdateStoreSchemaProvider extends ExtrasTable {
  private static volatile UpdateStoreSchemaProvider instance;

  public static final UpdateStoreSchemaProvider getInstance(InjectionContext injector,
      Object obj) {
    if (instance == null) {
      synchronized (UpdateStoreSchemaProvider.class) {
        PooledInjectionContext pooledInjectionContext =
            PooledInjectionContext.obtain(instance, injector);
        if (pooledInjectionContext != null) {
          try {
            instance = new UpdateStoreSchemaProvider(
                UpdateDatabaseHelper.getInstance(injector.getInjector()));
          } finally {
            // The pooled context is released even if the helper lookup or the construction throws.
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateStoreSchemaProvider(UpdateDatabaseHelper database) {
    super(database,
        UpdatesExtrasContract.tableName,
        UpdatesExtrasContract.UpdatesExtrasColumns.updateId.getName(),
        UpdatesExtrasContract.UpdatesExtrasColumns.key.getName(),
        UpdatesExtrasContract.UpdatesExtrasColumns.value.getName());
  }
}
