/*
 * ExtrasTable over the module-extras table, whose rows are keyed by module id with key and value
 * columns. UpdateInfoStore writes, reads and deletes module extras through it. It is built once,
 * backed by the UpdateDatabaseHelper instance, under the same locked, pooled-context scheme as the
 * helper.
 */
package com.facebook.oxygen.appmanager.update.database;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesExtrasContract;
import com.facebook.oxygen.common.extras.store.ExtrasTable;

public class UpdateSchemaProvider extends ExtrasTable {
  private static volatile UpdateSchemaProvider instance;

  public static final UpdateSchemaProvider getInstance(InjectionContext injector,
      Object obj) {
    if (instance == null) {
      synchronized (UpdateSchemaProvider.class) {
        PooledInjectionContext pooledInjectionContext =
            PooledInjectionContext.obtain(instance, injector);
        if (pooledInjectionContext != null) {
          try {
            // The helper is obtained through its one-argument getInstance, which means through
            // InjectorRegistry.
            instance = new UpdateSchemaProvider(
                    UpdateDatabaseHelper.getInstance(injector.getInjector()));
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateSchemaProvider(UpdateDatabaseHelper database) {
    super(database,
        ModulesExtrasContract.tableName,
        ModulesExtrasContract.ModulesExtrasColumns.moduleId.getName(),
        ModulesExtrasContract.ModulesExtrasColumns.key.getName(),
        ModulesExtrasContract.ModulesExtrasColumns.value.getName());
  }
}
