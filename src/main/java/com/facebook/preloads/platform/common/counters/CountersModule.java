package com.facebook.preloads.platform.common.counters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.BaseModule;

/** Module contains bindings for Counters implementation. */
public class CountersModule extends BaseModule {

  /**
   * Exposes the binding key under which the counters implementation is looked up.
   */
  public static final class CountersModuleIds {
    public static final int countersId = BindingIds.BindingKeys.counters;
  }
}
