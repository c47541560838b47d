/*
 * Reads one named gatekeeper through FeatureFlags: getFlagConfig gives its registration with a
 * default of off, and isEnabled asks for its current effective state.
 */
package com.facebook.preloads.platform.support.http.method;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;

/**
 * When on, the access token goes in the Authorization header instead of the params.
 */
public class AuthHeaderGatekeeper {
    private static final String NAME = "preloads_platform_http_auth_header";

    private final Provider<FeatureFlags> featureFlags;

    public static final AuthHeaderGatekeeper createInstance(InjectionContext injector, Object obj) {
        return new AuthHeaderGatekeeper(InjectorRegistry.getProvider(BindingKeys.FEATURE_FLAGS, injector));
    }

    AuthHeaderGatekeeper(Provider<FeatureFlags> featureFlags) {
        this.featureFlags = featureFlags;
    }

    /**
     * Returns a new FlagConfig on each call; with the default false the token stays out of the
     * header until the server or an override turns the gatekeeper on.
     */
    public static FlagConfig getFlagConfig() {
        return new FlagConfig(NAME, false);
    }

    /**
     * FeatureFlags is fetched on every call, so the answer follows the latest sync or override.
     */
    public boolean isEnabled() {
        return featureFlags.get().isEnabled(NAME);
    }
}
