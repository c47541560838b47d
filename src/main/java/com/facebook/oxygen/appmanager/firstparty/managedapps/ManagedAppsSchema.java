/*
 * Defines a schema named "managed_apps_schema" at version 1 that contains only the settings table.
 * get fetches the shared instance from the injector, while newInstance builds a new one around the
 * injected SettingsTable.
 */
package com.facebook.oxygen.appmanager.firstparty.managedapps;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.google.common.collect.ImmutableList;

/**
 * Schema for the managed-app database.
 */
public class ManagedAppsSchema extends DatabaseSchema {

  public static final ManagedAppsSchema get(InjectionContext injector) {
    return (ManagedAppsSchema) InjectorRegistry.getInstance(
        ManagedAppsModule.ModuleIds.managedAppsSchemaId,
        injector,
        null
      );
  }

  public static final ManagedAppsSchema newInstance(InjectionContext injector, Object unused) {
    return new ManagedAppsSchema(SettingsTable.get(injector));
  }

  public ManagedAppsSchema(SettingsTable settingsTable) {
    // ManagedAppsDatabase registers this schema as its only one, so adding a table means adding it
    // to this list.
    super(
        "managed_apps_schema",
        1,
        ImmutableList.of(settingsTable)
      );
  }
}
