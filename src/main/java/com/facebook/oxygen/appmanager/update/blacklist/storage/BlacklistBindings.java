/*
 * Holds the integer keys under which the blacklist database, schema helper, storage and table
 * definition are looked up in the injector registry. Each constant takes its value from the shared
 * BindingKeys class.
 */
package com.facebook.oxygen.appmanager.update.blacklist.storage;

import com.facebook.inject.InjectionModule;

/**
 * Binding ids of the blacklist storage classes.
 */
public class BlacklistBindings extends InjectionModule {

  public static final class BindingIds {
    public static final int databaseId = com.facebook.bindings.BindingIds.BindingKeys.blacklistDatabase;
    public static final int dbHelperId = com.facebook.bindings.BindingIds.BindingKeys.blacklistDbHelper;
    public static final int storageId = com.facebook.bindings.BindingIds.BindingKeys.blacklistStorage;
    public static final int tableDefinitionId = com.facebook.bindings.BindingIds.BindingKeys.blacklistTableDefinition;
  }
}
