/*
 * Supplies the process-wide SchemaLoader by fetching BleachSchemaLoader from the application
 * injector and caching it in a static field under a private lock; Keys aliases binding ids so
 * other classes can look these bindings up.
 */
package com.facebook.oxygen.appmanager.bleach;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;

public abstract class BleachModule extends InjectionModule {
  private static final Object lock = new Object();

  public static final class Keys {
    public static final int schemaKey = BindingIds.BindingKeys.SCHEMA_LOADER_ID;
    public static final int flagsKey = BindingIds.BindingKeys.BLEACH_FLAGS_ID;
    public static final int reporterKey = BindingIds.BindingKeys.BLEACH_REPORTER_ID;
    /**
     * BleachSchemaLoader.get passes this key to the registry to fetch the loader instance.
     */
    public static final int contextKey = BindingIds.BindingKeys.BLEACH_SCHEMA_LOADER_ID;
  }

  private static volatile SchemaLoader instance;

  public static final SchemaLoader provideSchemaLoader(final InjectionContext injector, final Object ignored) {
    if (instance == null) {
      synchronized (lock) {
        // A new value is fetched only when obtain returns a guard; otherwise the cached value,
        // which may still be null, is returned, and the guard is released in finally even if the
        // lookup throws.
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            instance = asSchemaLoader(BleachSchemaLoader.get(injector.getApplicationInjector()));
          } finally {
            guard.release();
          }
        }
      }
    }

    return instance;
  }

  /**
   * A plain upcast; the same loader object is returned.
   */
  static SchemaLoader asSchemaLoader(final BleachSchemaLoader loader) {
    // Exposes the loader as a SchemaLoader
    return loader;
  }
}
