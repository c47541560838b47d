/*
 * Groups the binding keys for the delta package tracking types and gives a shortcut to the
 * provider of the injected DeltaPackageListener set, which DeltaPackageListenerDispatcher.create
 * hands to the dispatcher.
 */
package com.facebook.oxygen.common.packages.delta;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

/**
 * A module that provides IoC bindings for the delta-based package tracking
 * API that is enabled on Android 8.0+.
 */
public abstract class DeltaPackageModule extends InjectionModule {
    /**
     * Looks up the listener-set binding in the given injector. The dispatcher constructor receives
     * this raw Provider as a Provider<Set<DeltaPackageListener>>.
     */
    public static final Provider provider(InjectionContext injector) {
        return InjectorRegistry.getProvider(DeltaPackageIds.listenerSetId, injector, null);
    }

    /**
     * Aliases of the generated binding keys, one per injectable type in this package, so callers
     * such as DeltaPackageWorker.provider can name them through the module.
     */
    public static final class DeltaPackageIds {
        public static final int listenerSetId = BindingIds.BindingKeys.deltaPackageListenerSet;
        public static final int initializerId = BindingIds.BindingKeys.deltaPackageInitializer;
        public static final int dispatcherId = BindingIds.BindingKeys.deltaPackageListenerDispatcher;
        public static final int trackerId = BindingIds.BindingKeys.deltaPackageTracker;
        public static final int changedPackagesReaderId = BindingIds.BindingKeys.changedPackagesReader;
        public static final int workerId = BindingIds.BindingKeys.deltaPackageWorker;
        public static final int workerInfoId = BindingIds.BindingKeys.deltaPackageWorkerInfo;
        public static final int eventListenerId = BindingIds.BindingKeys.deltaPackageEventListener;
    }
}
