/*
 * Holds the injector binding ids for the managed apps database, schema, storage and settings
 * table. Each id is taken directly from BindingKeys.
 */
package com.facebook.oxygen.appmanager.firstparty.managedapps;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionModule;

/**
 * Concrete module for the managed-app database.
 */
public class ManagedAppsModule extends InjectionModule {

  /**
   * ManagedAppsSchema.get and SettingsTable.get pass these ids to InjectorRegistry.getInstance to
   * fetch their shared instances.
   */
  public static final class ModuleIds {
    public static final int managedAppsDatabaseId = BindingKeys.managedAppsDatabase;
    public static final int managedAppsSchemaId = BindingKeys.managedAppsSchema;
    public static final int managedAppsStorageId = BindingKeys.managedAppsStorage;
    public static final int settingsTableId = BindingKeys.settingsTable;
  }
}
