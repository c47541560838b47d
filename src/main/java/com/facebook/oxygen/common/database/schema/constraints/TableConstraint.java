/*
 * Base of the constraint clauses that TableDefinition appends after the column list.
 */
package com.facebook.oxygen.common.database.schema.constraints;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.google.common.base.Joiner;

import java.util.List;

/** A constraint clause of a CREATE TABLE statement. */
public abstract class TableConstraint {

  public abstract String getSql();

  static String columnList(List<ColumnDefinition> columns) {
    // Each column is joined through its toString, which is its name. For example, [a, b] gives
    // "(a, b)", and an empty list gives "()".
    return "(" + Joiner.on(", ").join(columns) + ")";
  }
}
