package com.facebook.oxygen.appmanager.firstparty.managedapps;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectionContext2;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.google.common.collect.ImmutableList;

/**
 * Schema for the managed-app database.
 */
public class ManagedAppsSchema extends DatabaseSchema {

  /**
   * Resolves through managedAppsSchemaId, so callers share the binding registered for that id
   * rather than building their own.
   */
  public static final ManagedAppsSchema get(InjectionContext2 injector) {
    return (ManagedAppsSchema) Bindings.Resolver.resolve(
        ManagedAppsModule.ModuleIds.managedAppsSchemaId,
        injector,
        null
      );
  }

  public static final ManagedAppsSchema newInstance(InjectionContext2 injector, Object unused) {
    return new ManagedAppsSchema(SettingsTable.get(injector));
  }

  public ManagedAppsSchema(SettingsTable settingsTable) {
    // Version 1, with the settings table as its only table.
    super(
        "managed_apps_schema",
        1,
        ImmutableList.of(settingsTable)
      );
  }
}
