package com.facebook.oxygen.appmanager.update.blacklist.storage;

import com.facebook.bindings.Bindings;
import com.facebook.inject.BindingModule;

/**
 * Binding ids of the blacklist storage classes.
 */
public class BlacklistBindings extends BindingModule {

  /**
   * Aliases of the global Bindings.Ids values, used by the getInstance lookups in this package.
   */
  public static final class BindingIds {
    public static final int databaseId = Bindings.Ids.blacklistDatabase;
    public static final int dbHelperId = Bindings.Ids.blacklistDbHelper;
    public static final int storageId = Bindings.Ids.blacklistStorage;
    public static final int tableDefinitionId = Bindings.Ids.blacklistTableDefinition;
  }
}
