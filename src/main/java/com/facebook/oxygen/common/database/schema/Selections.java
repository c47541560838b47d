package com.facebook.oxygen.common.database.schema;

import java.util.ArrayList;
import java.util.List;

/** Builds a WHERE clause with its arguments; the values always go as arguments. */
public class Selections {

  public static SelectionBuilder newBuilder() {
    return new SelectionBuilder();
  }

  /** One condition with its placeholders and their values. */
  public static class Selection {
    final String sql;
    final String[] args;

    public Selection(String sql, String... args) {
      this.sql = sql;
      this.args = args;
    }
  }

  /** Joins the added conditions with AND. */
  public static class SelectionBuilder {
    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    public SelectionBuilder add(Selection condition) {
      if (selection.length() > 0) {
        selection.append(" AND ");
      }
      selection.append("(").append(condition.sql).append(")");
      for (String arg : condition.args) {
        args.add(arg);
      }
      return this;
    }

    public String getSelection() {
      return selection.toString();
    }

    public String[] getSelectionArgs() {
      return args.toArray(new String[0]);
    }
  }
}
