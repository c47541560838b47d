/*
 * Table definition for counters: the name, value and delta columns plus the primary key on name,
 * all taken from CountersSchema. They are passed to TableDefinition under the table name
 * "counters". provideCountersTable creates a fresh instance on each call, and getCountersTable
 * fetches the registered one through the id that CountersBindings calls errorId.
 */
package com.facebook.preloads.platform.common.counters.db;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

/** Counters table injectable; describes schema for Counters table. */
public class CountersTable extends TableDefinition {

  public static final CountersTable getCountersTable(final InjectionContext _implInjectionContext) {
    return (CountersTable)
        InjectorRegistry.getInstance(
            CountersBindings.CountersBindingIds.errorId, _implInjectionContext, null);
  }

  public static final CountersTable provideCountersTable(
      final InjectionContext _rootInjectionContext, final Object unused) {
    return new CountersTable();
  }

  private static final ImmutableList<ColumnDefinition> columns =
      ImmutableList.of(
          CountersSchema.CountersTableDef.CountersColumns.nameColumn,
          CountersSchema.CountersTableDef.CountersColumns.valueColumn,
          CountersSchema.CountersTableDef.CountersColumns.deltaColumn);

  private static final ImmutableList<TableConstraint> tableDefinitions =
      ImmutableList.of(CountersSchema.CountersTableDef.definition);

  /**
   * The name "counters" is the table that the SQL in CountersSqlStorage reads and writes.
   */
  public CountersTable() {
    super("counters", columns, tableDefinitions);
  }
}
