/*
 * Defines the crashreporter table from the contract's five columns and its composite primary key,
 * and is placed in the added-data schema. The one-argument getInstance resolves the table through
 * its injector binding, while the two-argument one builds a new table on every call.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

import com.facebook.inject.InjectorRegistry;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class CrashReporterTable extends TableDefinition {
  /**
   * This order is the order passed to TableDefinition; AddedDataStorage reads columns by name, not
   * position, so reordering does not change its lookups.
   */
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(CrashReporterContract.Tables.Columns.packageName, CrashReporterContract.Tables.Columns.packageSignature, CrashReporterContract.Tables.Columns.processName, CrashReporterContract.Tables.Columns.aslSessionId, CrashReporterContract.Tables.Columns.expirationMillis);
  private static final ImmutableList<TableConstraint> primaryKeys = ImmutableList.of(CrashReporterContract.Tables.primaryKey);

  public static final CrashReporterTable getInstance(InjectionContext injectionContext) {
    return (CrashReporterTable)InjectorRegistry.getInstance(CrashReporterModule.BindingIds.tableId, injectionContext, null);
  }

  public static final CrashReporterTable getInstance(InjectionContext injectionContext, Object __unused) {
    return new CrashReporterTable();
  }

  public CrashReporterTable() {
    // The name must match the crashreporter table name hard-coded in AddedDataStorage's query,
    // replace and delete calls.
    super("crashreporter", columns, primaryKeys);
  }
}
