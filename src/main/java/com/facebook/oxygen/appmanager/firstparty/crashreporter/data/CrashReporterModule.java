/*
 * Gives local names to the injector binding keys for the crash-reporter database, schema, storage
 * and table; AddedDataSchema and CrashReporterTable resolve their instances through schemaId and
 * tableId.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

import com.facebook.inject.InjectionModule;

public class CrashReporterModule extends InjectionModule {
  public static final class BindingIds {
    public static final int databaseId = com.facebook.bindings.BindingIds.BindingKeys.CRASH_REPORTER_DATABASE;
    public static final int schemaId = com.facebook.bindings.BindingIds.BindingKeys.CRASH_REPORTER_ADDED_DATA_SCHEMA;
    public static final int keyId = com.facebook.bindings.BindingIds.BindingKeys.CRASH_REPORTER_ADDED_DATA_STORAGE;
    public static final int tableId = com.facebook.bindings.BindingIds.BindingKeys.CRASH_REPORTER_TABLE;
  }
}
