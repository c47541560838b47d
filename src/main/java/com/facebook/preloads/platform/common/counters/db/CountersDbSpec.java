/*
 * Schema for the counters database: version 1, holding only the counters table. provideCountersDb
 * builds a new spec from the table resolved through the registry. getCountersDb fetches the
 * registered spec by databaseSpecId.
 */
package com.facebook.preloads.platform.common.counters.db;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.google.common.collect.ImmutableList;

/**
 * Defines the schema of the DB for counters.
 */
public class CountersDbSpec extends DatabaseSchema {

  public static final CountersDbSpec getCountersDb(InjectionContext _implInjectionContext) {
    return (CountersDbSpec)
        InjectorRegistry.getInstance(
            CountersBindings.CountersBindingIds.databaseSpecId, _implInjectionContext, null);
  }

  public static final CountersDbSpec provideCountersDb(
      final InjectionContext _rootInjectionContext, final Object unused) {
    return new CountersDbSpec(CountersTable.getCountersTable(_rootInjectionContext));
  }

  public CountersDbSpec(CountersTable countersTable) {
    super("counters", 1, ImmutableList.of(countersTable));
  }
}
