package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectionModule;

public class CrashReporterModule extends InjectionModule {
  /**
   * Aliases for binding keys. databaseId equals the key AddedDataStorage uses for its database
   * provider.
   */
  public static final class BindingIds {
    public static final int databaseId = Bindings.BindingKeys.CRASH_REPORTER_DATABASE;
    public static final int schemaId = Bindings.BindingKeys.CRASH_REPORTER_ADDED_DATA_SCHEMA;
    public static final int keyId = Bindings.BindingKeys.CRASH_REPORTER_ADDED_DATA_STORAGE;
    public static final int tableId = Bindings.BindingKeys.CRASH_REPORTER_TABLE;
  }
}
