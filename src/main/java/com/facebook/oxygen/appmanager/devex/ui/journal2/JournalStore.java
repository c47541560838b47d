/*
 * Defines the journal table from JournalContract's name and columns. JournalDatabaseProvider wraps
 * it as its schema's one table, and get or create supply it from the registry or build it
 * directly.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal2;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalModule;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.bindings.BindingIds;
import com.google.common.collect.ImmutableList;

public class JournalStore extends TableDefinition {
  /**
   * The order here is the column order given to TableDefinition: _id, timestamp, event, data.
   */
  private static final ImmutableList<ColumnDefinition> columns =
      ImmutableList.of(
          JournalContract.Journal.Columns.idColumn,
          JournalContract.Journal.Columns.timestampColumn,
          JournalContract.Journal.Columns.eventColumn,
          JournalContract.Journal.Columns.dataColumn);

  public JournalStore() {
    super(JournalContract.Journal.tableName, columns);
  }

  public static final JournalStore get(InjectionContext injector) {
    // The cast throws ClassCastException if the registry entry under filterInputId is not a
    // JournalStore.
    return (JournalStore) com.facebook.inject.InjectorRegistry.getInstance(JournalModule.JournalIds.filterInputId, injector, null);
  }

  /**
   * Returns a new instance on each call; the injector and the key are unused.
   */
  public static final JournalStore create(InjectionContext injector, Object key) {
    return new JournalStore();
  }
}
