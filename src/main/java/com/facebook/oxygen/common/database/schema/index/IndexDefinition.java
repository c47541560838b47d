/*
 * Renders the CREATE INDEX statement that TableDefinition runs after creating its table.
 */
package com.facebook.oxygen.common.database.schema.index;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

/** An index over one or more columns of a table. */
public class IndexDefinition {
  private final ImmutableList<ColumnDefinition> columns;

  public IndexDefinition(ImmutableList<ColumnDefinition> columns) {
    this.columns = columns;
  }

  public String getCreateSql(String table) {
    // The index name joins the table name, the column names and "_idx" with underscores. For
    // example, table downloads with columns [status, id] gives "CREATE INDEX IF NOT EXISTS
    // downloads_status_id_idx ON downloads (status, id)". Running it again on an existing index
    // does nothing.
    return "CREATE INDEX IF NOT EXISTS " + table + "_" + Joiner.on('_').join(columns) + "_idx ON "
        + table + " (" + Joiner.on(", ").join(columns) + ")";
  }
}
