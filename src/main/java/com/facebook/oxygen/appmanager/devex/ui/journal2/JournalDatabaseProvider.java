package com.facebook.oxygen.appmanager.devex.ui.journal2;

import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalModule;
import com.facebook.oxygen.common.database.helper.DatabaseSpec;
import com.facebook.oxygen.common.database.schema.TableSpec;
import com.facebook.ultralight.UL;
import com.google.common.collect.ImmutableList;

/**
 * Database spec named "journal" whose only table is JournalStore.
 */
public class JournalDatabaseProvider extends DatabaseSpec {
  public JournalDatabaseProvider(JournalStore journal) {
    super(
        "journal",
        1,
        ImmutableList.<TableSpec>of(journal));
  }

  /**
   * Resolved through the UL factory map. create() is the factory, and it wires in
   * JournalStore.get(injector).
   */
  public static final JournalDatabaseProvider get(InjectorLike injector) {
    return (JournalDatabaseProvider) UL.factorymap.getInstance(
        JournalModule.JournalIds.clearButtonId, injector, null);
  }

  public static final JournalDatabaseProvider create(InjectorLike injector, Object key) {
    return new JournalDatabaseProvider(JournalStore.get(injector));
  }
}
