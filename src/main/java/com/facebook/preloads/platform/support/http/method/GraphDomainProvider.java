/*
 * Turns the stored sandbox prefix into the graph domain through SandboxPrefixUtils.domainFor.
 */
package com.facebook.preloads.platform.support.http.method;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/**
 * The graph domain, read on every call from the "Use Server" setting.
 */
public class GraphDomainProvider {
    private final Provider<SharedPreferences> preferences;

    public static final GraphDomainProvider createInstance(InjectionContext injector, Object obj) {
        return new GraphDomainProvider(InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, injector));
    }

    GraphDomainProvider(Provider<SharedPreferences> preferences) {
        this.preferences = preferences;
    }

    public String getDomain() {
        // Preferences are read on each call and a missing key reads as "", the production domain;
        // a stored "intern" gives ".intern.facebook.com".
        return SandboxPrefixUtils.domainFor(preferences.get().getString("/http/method/sandbox_prefix", ""));
    }
}
