/*
 * Flag supplier for this package whose only flag is the auth header gatekeeper's config, returned
 * by getFlags and by the generic get.
 */
package com.facebook.preloads.platform.support.http.method;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class ApiMethodModules implements FlagSupplier {
    /**
     * Holds no state, so each call builds a new instance.
     */
    public static final ApiMethodModules createInstance(InjectionContext injector, Object obj) {
        return new ApiMethodModules();
    }

    @Override
    public Object get() {
        return getFlags();
    }

    @Override
    public ImmutableList<FlagConfig> getFlags() {
        return ImmutableList.of(AuthHeaderGatekeeper.getFlagConfig());
    }
}
