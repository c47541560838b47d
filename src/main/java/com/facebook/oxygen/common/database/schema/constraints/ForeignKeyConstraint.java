/*
 * Renders the foreign-key clause of a CREATE TABLE statement from the local columns, the
 * referenced table and its columns.
 */
package com.facebook.oxygen.common.database.schema.constraints;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.google.common.collect.ImmutableList;

/** Columns that name a row of another table. */
public class ForeignKeyConstraint extends TableConstraint {
  private final ImmutableList<ColumnDefinition> columns;
  private final String table;
  private final ImmutableList<ColumnDefinition> tableColumns;

  public ForeignKeyConstraint(
      ImmutableList<ColumnDefinition> columns,
      String table,
      ImmutableList<ColumnDefinition> tableColumns) {
    this.columns = columns;
    this.table = table;
    this.tableColumns = tableColumns;
  }

  @Override
  public String getSql() {
    // For example, columns [app_id], table apps and tableColumns [id] give "FOREIGN KEY (app_id)
    // REFERENCES apps(id)". There is no space before the second list.
    return "FOREIGN KEY " + columnList(columns) + " REFERENCES " + table + columnList(tableColumns);
  }
}
