/*
 * Defines the column names and SQL types of the crashreporter table and its composite primary key
 * as shared constants. CrashReporterTable builds the table from them, and AddedDataStorage uses
 * their names in its WHERE clauses and inserted values. Every column is declared NOT NULL.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.constraints.PrimaryKeyConstraint;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
class CrashReporterContract
{

  public static class Tables
  {
    public static class Columns
    {
      /**
       * getName values are used directly as SQL column names in queries and ContentValues keys, so
       * renaming one changes those too.
       */
      public static final ColumnDefinition packageName = new ColumnDefinition("package_name", "TEXT NOT NULL");
      public static final ColumnDefinition packageSignature = new ColumnDefinition("package_signature", "TEXT NOT NULL");
      public static final ColumnDefinition processName = new ColumnDefinition("process_name", "TEXT NOT NULL");
      public static final ColumnDefinition aslSessionId = new ColumnDefinition("asl_session_id", "TEXT NOT NULL");
      /**
       * Compared against the injected clock's now() to decide whether a row has expired.
       */
      public static final ColumnDefinition expirationMillis = new ColumnDefinition("expiration_millis_since_epoch", "INTEGER NOT NULL");
    }

    // One row per package, signature and process.
    public static TableConstraint primaryKey = new PrimaryKeyConstraint(ImmutableList.of(Columns.packageName, Columns.packageSignature, Columns.processName));
  }
}
