/*
 * Renders a composite primary key as a table-constraint clause.
 */
package com.facebook.oxygen.common.database.schema.constraints;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.google.common.collect.ImmutableList;

/** The columns that together identify a row. */
public class PrimaryKeyConstraint extends TableConstraint {
  private final ImmutableList<ColumnDefinition> columns;

  public PrimaryKeyConstraint(ImmutableList<ColumnDefinition> columns) {
    this.columns = columns;
  }

  @Override
  public String getSql() {
    // For example, columns [name, version] give "PRIMARY KEY (name, version)".
    return "PRIMARY KEY " + columnList(columns);
  }
}
