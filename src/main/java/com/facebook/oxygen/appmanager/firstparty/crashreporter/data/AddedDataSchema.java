/*
 * Declares the crash-reporter added-data database schema, version 1, which holds only the
 * crashreporter table. The one-argument getInstance fetches it from the injector by schemaId, and
 * the two-argument one builds a new schema around an injected table.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

import com.facebook.inject.InjectorRegistry;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class AddedDataSchema extends DatabaseSchema {
  public static final AddedDataSchema getInstance(InjectionContext injectionContext) {
    return (AddedDataSchema)InjectorRegistry.getInstance(CrashReporterModule.BindingIds.schemaId, injectionContext, null);
  }

  /**
   * Each call constructs a fresh schema, resolving the table from the given context.
   */
  public static final AddedDataSchema getInstance(InjectionContext injectionContext, Object __unused) {
    return new AddedDataSchema(CrashReporterTable.getInstance(injectionContext));
  }

  public AddedDataSchema(CrashReporterTable crTable) {
    super("first_party_crash_added_data_schema", 1, ImmutableList.of(crTable));
  }

}
