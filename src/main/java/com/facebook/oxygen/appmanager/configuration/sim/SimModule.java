/*
 * Binding helpers for the SIM package: getSimListenersProvider returns a registry provider for the
 * SimListener set bound under the SIM_LISTENERS key, which SimListenerDispatcher.create passes to
 * its constructor.
 */
package com.facebook.oxygen.appmanager.configuration.sim;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

public abstract class SimModule extends InjectionModule {
    @SuppressWarnings("unchecked")
    public static final Provider getSimListenersProvider(InjectionContext injector) {
        return InjectorRegistry.getProvider(SimComponentIds.dispatcherComponent, injector, null);
    }

    /**
     * trackerComponent holds the SIM_LISTENER_DISPATCHER key, and SimTracker uses it to fetch its
     * SimListenerDispatcher; dispatcherComponent holds the listener-set key.
     */
    public static final class SimComponentIds {
        public static final int dispatcherComponent = BindingIds.BindingKeys.SIM_LISTENERS;
        public static final int trackerComponent = BindingIds.BindingKeys.SIM_LISTENER_DISPATCHER;
        public static final int errorComponent = BindingIds.BindingKeys.SIM_COMPONENT;
    }
}
