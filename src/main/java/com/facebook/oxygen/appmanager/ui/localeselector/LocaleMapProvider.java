/*
 * Holds an immutable locale map for the locale selector. It also sets up lazy providers for
 * analytics, the selector state and the selector manager in a child injection scope. create enters
 * the caller's scope only around construction. getLocaleMap returns the field as it stands, with
 * no lazy loading.
 */
package com.facebook.oxygen.appmanager.ui.localeselector;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.google.common.collect.ImmutableMap;

public class LocaleMapProvider {

    private InjectionContext scope;
    private final Provider<AnalyticsLogger> analyticsProvider;
    private final Provider<LocaleSelectorState> localeSelectorStateProvider;
    private final Provider<LocaleSelectorManager> localeManagerProvider;

    private ImmutableMap<String, String> localeMap;

    public static final LocaleMapProvider create(final InjectionContext scope, final Object ignored) {
        try {
            InjectorRegistry.enterScope(scope);
            return new LocaleMapProvider(scope);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public LocaleMapProvider(final InjectionContext scope) {
        // The child context is created before the providers below because they are resolved
        // against it.
        this.scope = new InjectionContext(0, scope);
        this.analyticsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this.scope);
        this.localeSelectorStateProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCALE_SELECTOR_STATE_ID, this.scope);
        this.localeManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCALE_SELECTOR_MANAGER_ID, this.scope);
    }

    public ImmutableMap<String, String> getLocaleMap() {
        return localeMap;
    }

}
