/*
 * Declares one feature flag, off by default, whose name CountersStore checks before every counter
 * operation; provide returns a new provider on each call.
 */
package com.facebook.preloads.platform.common.counters.store;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Provides a flag which controls counters operations.
 */
public class CounterOperationsProvider implements FlagSupplier {

    public static final CounterOperationsProvider provide(InjectionContext scope, Object thisObj) {
        return new CounterOperationsProvider();
    }

    @Override
    public Object get() {
        // Returns the same list as getFlags, typed as Object.
        return getFlags();
    }

    @Override
    public ImmutableList<FlagConfig> getFlags() {
        return ImmutableList.of(
                new FlagConfig(
                        "appmanager_counter_operations",
                        false));
    }
}
