package com.facebook.preloads.platform.support.http.method;

import com.facebook.inject.Injector;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class ApiMethodModules implements FlagSupplier {
    public static final ApiMethodModules createInstance(Injector injector, Object obj) {
        return new ApiMethodModules();
    }

    @Override
    public Object get() {
        return getModules();
    }

    @Override
    public ImmutableList<FlagConfig> getModules() {
        return ImmutableList.a(AuthHeaderGatekeeper.getFlagConfig());
    }
}
