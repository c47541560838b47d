/*
 * Column and key definitions shared by CountersTable, which assembles the table from them, and
 * CountersSqlStorage, which reads rows through these column objects.
 */
package com.facebook.preloads.platform.common.counters.db;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.facebook.oxygen.common.database.schema.constraints.PrimaryKeyConstraint;
import com.google.common.collect.ImmutableList;

/** Column and constraint definitions of the counters table. */
public class CountersSchema {

  public static class CountersTableDef {

    public static class CountersColumns {
      public static final ColumnDefinition nameColumn = new ColumnDefinition("name", "TEXT NOT NULL");

      public static final ColumnDefinition valueColumn = new ColumnDefinition("value", "INTEGER NOT NULL");

      public static final ColumnDefinition deltaColumn =
          new ColumnDefinition("delta", "INTEGER NOT NULL");
    }

    /**
     * Name is the primary key, so each counter has exactly one row. The INSERT OR REPLACE in
     * CountersSqlStorage.incrementAll therefore overwrites an existing row rather than adding a
     * second one.
     */
    public static final TableConstraint definition =
        new PrimaryKeyConstraint(ImmutableList.of(CountersColumns.nameColumn));
  }
}
