/*
 * Holds the registry id for the counters store, copied from the shared BindingIds.BindingKeys.
 */
package com.facebook.preloads.platform.common.counters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/** Module contains bindings for Counters implementation. */
public class CountersModule extends InjectionModule {

  public static final class CountersModuleIds {
    public static final int countersId = BindingIds.BindingKeys.COUNTERS_STORE;
  }
}
