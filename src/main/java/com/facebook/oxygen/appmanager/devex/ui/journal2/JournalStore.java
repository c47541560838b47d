package com.facebook.oxygen.appmanager.devex.ui.journal2;

import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalModule;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableSpec;
import com.facebook.ultralight.UL;
import com.google.common.collect.ImmutableList;

/**
 * Table spec for the journal table, with columns listed in the order _id, timestamp, event, data.
 */
public class JournalStore extends TableSpec {
  private static final ImmutableList<ColumnDefinition> columns =
      ImmutableList.of(
          JournalContract.Journal.Columns.idColumn,
          JournalContract.Journal.Columns.timestampColumn,
          JournalContract.Journal.Columns.eventColumn,
          JournalContract.Journal.Columns.dataColumn);

  public JournalStore() {
    super(JournalContract.Journal.tableName, columns);
  }

  /**
   * Resolved through the UL factory map. create() builds a new, stateless JournalStore on each
   * call.
   */
  public static final JournalStore get(InjectorLike injector) {
    return (JournalStore) UL.factorymap.getInstance(JournalModule.JournalIds.filterInputId, injector, null);
  }

  public static final JournalStore create(InjectorLike injector, Object key) {
    return new JournalStore();
  }
}
