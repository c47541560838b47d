/*
 * Binds the counters store interface to its implementation as a lazily created shared instance.
 * provide resolves the implementation through CountersStore.getInstance on the application
 * injector and keeps it in a volatile field guarded by a private lock.
 */
package com.facebook.preloads.platform.common.counters.store;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;

public abstract class CountersModule extends InjectionModule {

    public static final class CountersIds {
        public static final int countersRepositoryId = BindingIds.BindingKeys.COUNTERS_STORE;
        public static final int counterOperationsProviderId = BindingIds.BindingKeys.counterOperationsProvider;
        public static final int countersStoreId = BindingIds.BindingKeys.COUNTERS_STORE;
    }

    /**
     * Typed as the interface in the parent counters package, while the unqualified CountersStore
     * in this file is the implementation in this package.
     */
    private static volatile com.facebook.preloads.platform.common.counters.CountersStore INSTANCE;
    private static final Object INSTANCE_LOCK = new Object();

    public static final com.facebook.preloads.platform.common.counters.CountersStore provide(InjectionContext scope,
                                                   Object thisObj) {
        if (INSTANCE == null) {
            synchronized(INSTANCE_LOCK) {
                PooledInjectionContext pooledScope = PooledInjectionContext.obtain(INSTANCE, scope);
                // When obtain returns null nothing is built and the current field value, possibly
                // null, is returned.
                if (pooledScope != null) {
                    try {
                        CountersStore store = CountersStore.getInstance(scope.getApplicationInjector());
                        INSTANCE = toRepository(store);
                    } finally {
                        pooledScope.release();
                    }
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Only widens the implementation type to the interface; it returns the same object.
     */
    static com.facebook.preloads.platform.common.counters.CountersStore toRepository(CountersStore store) {
        return store;
    }


    public CountersModule() {}
}
