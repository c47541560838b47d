/*
 * Holds two locally kept Phoenix configuration values, the managed package name and a config
 * version, in the shared Phoenix preferences under "/phoenix/config/". It is a lazily built
 * singleton tied to the application injector, built the same double-checked way as the other
 * stores, and every accessor is synchronized on the instance so reads and writes of these keys are
 * serialized through it.
 */
package com.facebook.oxygen.appmanager.phoenix.store;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * Persistent storage for local configuration values.
 */
public class ManagedPackageStore {
    private static volatile ManagedPackageStore instance;

    private final Provider<SharedPreferences> prefs;
    private InjectionContext injectionContext;

    public static final ManagedPackageStore getInstance(InjectionContext injectionContext, Object key) {
        if (instance == null) {
            synchronized (ManagedPackageStore.class) {
                final PooledInjectionContext pooledContext =
                        PooledInjectionContext.obtain(
                                instance,
                                injectionContext);

                if (pooledContext != null) {
                    try {
                        final InjectionContext applicationInjector = injectionContext.getApplicationInjector();
                        InjectorRegistry.enterScope(applicationInjector);
                        try {
                            instance = new ManagedPackageStore(applicationInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledContext.release();
                    }
                }
            }
        }

        return instance;
    }

    public ManagedPackageStore(InjectionContext injector) {
        // Here the context field is set before the provider lookup, so the lookup receives the
        // wrapped injector.
        injectionContext = new InjectionContext(0, injector);
        prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.phoenixPrefs, injectionContext);
    }

    /**
     * Updates the managed package name.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized void setManagedPackageName(final String managedPackageName) {
        // commit is synchronous, so the name is persisted before the method returns.
        prefs.get().edit()
                .putString("/phoenix/config/managed_package_name", managedPackageName)
                .commit();
    }

    /**
     * @return the last known managed package name.
     */
    public synchronized String getManagedPackageName() {
        // Until a name is set, or after null is stored, which removes the key, the SDK's default
        // package name is returned.
        return prefs.get().getString("/phoenix/config/managed_package_name", SdkConstants.DEFAULT_PACKAGE_NAME);
    }

    /**
     * @return the stored config version, or {@link Integer#MIN_VALUE} if none is stored.
     */
    public synchronized int getVersion() {
        // Integer.MIN_VALUE stands for no stored version, so any stored version compares greater
        // than it.
        return prefs.get().getInt("/phoenix/config/version", Integer.MIN_VALUE);
    }

    /**
     * Updates the stored config version.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized void setVersion(final int version) {
        // commit is synchronous, so the new version is persisted before the method returns.
        prefs.get().edit()
                .putInt("/phoenix/config/version", version)
                .commit();
    }
}
