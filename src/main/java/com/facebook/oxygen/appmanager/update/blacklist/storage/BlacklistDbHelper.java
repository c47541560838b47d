/*
 * Schema object for the blacklist database that holds only the blacklist table definition.
 * getInstance fetches the shared instance from the registry under dbHelperId, while create builds
 * a new one whose table definition is itself looked up in the registry.
 */
package com.facebook.oxygen.appmanager.update.blacklist.storage;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.google.common.collect.ImmutableList;

public class BlacklistDbHelper extends DatabaseSchema {
  public static final BlacklistDbHelper getInstance(InjectionContext injector) {
    return (BlacklistDbHelper) InjectorRegistry.getInstance(
            BlacklistBindings.BindingIds.dbHelperId,
            injector,
            null);
  }

  public static final BlacklistDbHelper create(
      InjectionContext injector,
      Object scopeAwareInjector) {
    return new BlacklistDbHelper(
        BlacklistTableDefinition.getInstance(injector));
  }

  public BlacklistDbHelper(
      BlacklistTableDefinition tableDefinition) {
    super("blacklist", 1, ImmutableList.of(tableDefinition));
  }
}
