/*
 * Injection helpers for the locale selector. provideLocaleSelector looks up the listener-set
 * provider by binding id, and FlagIds gives local names to the shared binding keys.
 */
package com.facebook.oxygen.appmanager.ui.localeselector;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

public abstract class LocaleSelectorScopes extends InjectionModule {

    public static final Provider provideLocaleSelector(InjectionContext scope) {
        // Returns a raw Provider; getInstance in LocaleSelectorManager passes it on as the
        // listener set.
        return InjectorRegistry.getProvider(FlagIds.listenerSetId, scope, null);
    }

    public static final class FlagIds {

        public static final int listenerSetId = BindingIds.BindingKeys.LOCALE_SELECTOR_LISTENERS_ID;

        public static final int localeSelectorStateId = BindingIds.BindingKeys.LOCALE_SELECTOR_STATE_ID;

        public static final int localeSelectorManagerId = BindingIds.BindingKeys.LOCALE_SELECTOR_MANAGER_ID;

        public static final int localeMapProviderId = BindingIds.BindingKeys.LOCALE_MAP_PROVIDER_ID;

    }
}
