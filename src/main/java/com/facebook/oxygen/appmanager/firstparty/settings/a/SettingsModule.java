/*
 * Holds binding ids for the listener set and the dispatcher. It also gives a helper that fetches
 * the listener-set provider from a given injection context, which
 * SettingsListenerDispatcher.getInstance passes to its constructor.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.a;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

public abstract class SettingsModule extends com.facebook.inject.InjectionModule {
    public static final class ListenerBindingIds {
        public static final int settingsId = com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_SETTINGS_LISTENER_SET;
        public static final int listenersId = com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_SETTINGS_LISTENER_DISPATCHER;
    }

    public static final Provider getSettingsProvider(InjectionContext injectionContext2) {
        return InjectorRegistry.getProvider(ListenerBindingIds.settingsId, injectionContext2, null);
    }
}
