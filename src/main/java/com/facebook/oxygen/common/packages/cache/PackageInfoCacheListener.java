/*
 * Invalidates PackageInfoCache entries when packages change: a changed package drops its own
 * entry, and an update of this app drops the entry under the Context's package name, so the next
 * lookup fetches afresh from the package manager. Both the cache and the Context are reached
 * through providers obtained at construction.
 */
package com.facebook.oxygen.common.packages.cache;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;

public class PackageInfoCacheListener implements DeltaPackageListener, MyPackageUpdatedListener {
    private final Provider<PackageInfoCache> cacheProvider;
    private final Provider<Context> contextProvider;
    private InjectionContext injector;

    public static final PackageInfoCacheListener create(InjectionContext injectionContext2, Object obj) {
        try {
            // The listener is built with the given injector entered as the current scope;
            // exitScope in finally restores it even if construction throws.
            InjectorRegistry.enterScope(injectionContext2);
            return new PackageInfoCacheListener(injectionContext2);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PackageInfoCacheListener(InjectionContext injectionContext2) {
        this.cacheProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_INFO_CACHE_ID, this.injector);
        this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.injector);
        this.injector = new InjectionContext(0, injectionContext2);
    }

    @Override // com.facebook.oxygen.common.packages.delta.DeltaPackageListener
    public void onPackageChanged(String str) {
        DebugLogger.debug("PackageInfoCachePackageListener", "onPackageEvent(): package=%s", str);
        this.cacheProvider.get().invalidate(str);
    }

    @Override // com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener
    public void onMyPackageUpdated() {
        DebugLogger.debug("PackageInfoCachePackageListener", "onMyPackageUpdated()");
        // Uses this process's own package name, since this callback takes no package argument.
        this.cacheProvider.get().invalidate(this.contextProvider.get().getPackageName());
    }
}
