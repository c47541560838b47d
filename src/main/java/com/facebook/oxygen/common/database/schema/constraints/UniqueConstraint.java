package com.facebook.oxygen.common.database.schema.constraints;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.google.common.collect.ImmutableList;

/** Columns whose values together appear in at most one row. */
public class UniqueConstraint extends TableConstraint {
  private final ImmutableList<ColumnDefinition> columns;

  public UniqueConstraint(ImmutableList<ColumnDefinition> columns) {
    this.columns = columns;
  }

  @Override
  public String getSql() {
    return "UNIQUE " + columnList(columns);
  }
}
