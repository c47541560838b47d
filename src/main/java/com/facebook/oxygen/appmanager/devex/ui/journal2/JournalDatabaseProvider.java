/*
 * Describes the journal schema at version 1, with the JournalStore table as its only table, and is
 * the schema that JournalDatabase hands to its base helper.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal2;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalModule;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.bindings.BindingIds;
import com.google.common.collect.ImmutableList;

public class JournalDatabaseProvider extends DatabaseSchema {
  public JournalDatabaseProvider(JournalStore journal) {
    super(
        "journal",
        1,
        ImmutableList.<TableDefinition>of(journal));
  }

  /**
   * Fetches the registry's instance under JournalModule.JournalIds.clearButtonId and casts it, so
   * that binding must produce this type or a ClassCastException is thrown.
   */
  public static final JournalDatabaseProvider get(InjectionContext injector) {
    return (JournalDatabaseProvider) com.facebook.inject.InjectorRegistry.getInstance(
        JournalModule.JournalIds.clearButtonId, injector, null);
  }

  /**
   * Wraps whatever JournalStore.get returns in a new provider; the key is ignored.
   */
  public static final JournalDatabaseProvider create(InjectionContext injector, Object key) {
    return new JournalDatabaseProvider(JournalStore.get(injector));
  }
}
