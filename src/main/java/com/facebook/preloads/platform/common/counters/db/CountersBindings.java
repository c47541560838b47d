/*
 * Registry ids for the counters storage pieces, each copied from BindingIds.BindingKeys.
 * CountersTable.getCountersTable resolves errorId, which carries the countersTable key, and
 * CountersDbSpec.getCountersDb resolves databaseSpecId.
 */
package com.facebook.preloads.platform.common.counters.db;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public class CountersBindings extends InjectionModule {

  public static final class CountersBindingIds {

    public static final int storageKeyId = BindingIds.BindingKeys.countersDatabase;

    public static final int databaseSpecId = BindingIds.BindingKeys.countersDbSpec;

    public static final int tableId = BindingIds.BindingKeys.countersSqlStorage;

    public static final int errorId = BindingIds.BindingKeys.countersTable;
  }
}
