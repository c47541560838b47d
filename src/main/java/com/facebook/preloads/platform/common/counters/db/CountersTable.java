package com.facebook.preloads.platform.common.counters.db;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext2;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableConstraints;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

/** Counters table injectable; describes schema for Counters table. */
public class CountersTable extends TableDefinition {

  public static final CountersTable getCountersTable(final InjectionContext2 _implInjectionContext) {
    return (CountersTable)
        BindingIds.ProviderLookup.lookup(
            CountersBindings.CountersBindingIds.errorId, _implInjectionContext, null);
  }

  /**
   * Returns a new instance per call; the table's definitions are all static.
   */
  public static final CountersTable provideCountersTable(
      final InjectionContext2 _rootInjectionContext, final Object unused) {
    return new CountersTable();
  }

  /**
   * Columns and the key constraint come from CountersSchema, so the table definition and the
   * storage reads share one set of column definitions.
   */
  private static final ImmutableList<ColumnDefinition> columns =
      ImmutableList.of(
          CountersSchema.CountersTableDef.CountersColumns.nameColumn,
          CountersSchema.CountersTableDef.CountersColumns.valueColumn,
          CountersSchema.CountersTableDef.CountersColumns.deltaColumn);

  private static final ImmutableList<TableConstraints.Constraint> tableDefinitions =
      ImmutableList.of(CountersSchema.CountersTableDef.definition);

  public CountersTable() {
    // This name must match the table named in the SQL in CountersSqlStorage.
    super("counters", columns, tableDefinitions);
  }
}
