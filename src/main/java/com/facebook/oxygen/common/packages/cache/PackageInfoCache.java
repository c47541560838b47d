/*
 * Caches PackageInfo per package name in front of the package manager, gated by the
 * appmanager_package_info_cache flag. getPackageInfo serves flag sets within the mask checked by
 * PackageInfoUtil.isDefaultFlagSet from PackageInfoEntry objects, fetching only flags not yet
 * cached and merging them in; other requests go through fetchPackageInfo. Compound reads and
 * writes of the map hold the map's own monitor, while package manager calls run outside it. A
 * sampled refresh refetches a fresh entry and counts whether its data changed, and
 * PackageInfoCacheListener calls invalidate on package events.
 */
package com.facebook.oxygen.common.packages.cache;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class PackageInfoCache {
    /**
     * Fixed at class load: 1.0 makes every eligible lookup refresh, 0.01 about one in a hundred.
     */
    private static final double cacheSampleRate = com.facebook.oxygen.common.flags.FeatureFlags.isEnabled() ? 1.0d : 0.01d;
    private static volatile PackageInfoCache instance;
    /**
     * Keyed by package name; check-then-put steps lock on this map itself, so the concurrent map
     * alone is not what keeps them consistent.
     */
    private final Map<String, PackageInfoEntry> cache = new ConcurrentHashMap();
    private final Provider<Clock> clock;
    private InjectionContext injector;
    private final Provider<FeatureFlags> liveConfig;
    private final Provider<CountersStore> logger;
    private final Provider<PackageManager> packageManager;
    private final Provider<Random> random;

    public static final PackageInfoCache getInstance(InjectionContext injectionContext2, Object obj) {
        // Double-checked creation on a volatile field; if PooledInjectionContext.obtain returns
        // null no instance is built and the current value, possibly null, is returned.
        if (instance == null) {
            synchronized (PackageInfoCache.class) {
                PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injectionContext2);
                if (pooledContext != null) {
                    try {
                        InjectionContext rootInjector = injectionContext2.getApplicationInjector();
                        try {
                            // The instance is built with the application injector entered as the
                            // current scope, and exitScope in finally restores the scope even if
                            // construction throws.
                            InjectorRegistry.enterScope(rootInjector);
                            instance = new PackageInfoCache(rootInjector);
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

    public PackageInfoCache(InjectionContext injectionContext2) {
        this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector);
        this.liveConfig = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, this.injector);
        this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, this.injector);
        this.logger = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, this.injector);
        this.random = InjectorRegistry.getProvider(BindingIds.BindingKeys.RANDOM, this.injector);
        this.injector = new InjectionContext(0, injectionContext2);
    }

    public PackageInfo getPackageInfo(String str, int i) throws PackageManager.NameNotFoundException {
        if (!this.liveConfig.get().isEnabled("appmanager_package_info_cache")) {
            return this.packageManager.get().getPackageInfo(str, i);
        }
        if (PackageInfoUtil.isDefaultFlagSet(i)) {
            // Runs only when a fresh entry exists; the refresh just compares and counts, its
            // fetchPackageInfo merges the result into the entry, and a NameNotFoundException from
            // it escapes this call.
            if (this.random.get().nextDouble() <= cacheSampleRate && isEntryFresh(str)) {
                refreshEntry(str);
            }
            int missingFlags;
            PackageInfo info;
            int flags;
            synchronized (this.cache) {
                // Expired or missing entries are replaced by an empty one, so a stale entry is
                // never served.
                if (!isEntryFresh(str)) {
                    this.cache.put(str, new PackageInfoEntry(this.clock.get()));
                }
                PackageInfoEntry packageInfoEntry = this.cache.get(str);
                missingFlags = packageInfoEntry.missingFlags(i);
                // A new entry is not complete until its first merge, so even a request for flags 0
                // fetches once; e.g. cached flags 65 and request 1 give missingFlags 0 and a copy
                // is returned.
                if (packageInfoEntry.isComplete() && missingFlags == 0) {
                    return packageInfoEntry.getInfo();
                }
                // Snapshots are taken under the lock so the package manager call below can run
                // without holding it.
                info = packageInfoEntry.getInfo();
                flags = packageInfoEntry.getFlags();
            }
            // Only the flags not already cached are fetched from the package manager
            PackageInfo packageInfo = this.packageManager.get().getPackageInfo(str, missingFlags);
            synchronized (this.cache) {
                // The entry may have expired or been invalidated while unlocked, so it is
                // recreated before merging.
                if (!isEntryFresh(str)) {
                    this.cache.put(str, new PackageInfoEntry(this.clock.get()));
                }
                this.cache.get(str).merge(packageInfo, missingFlags);
                // Returns the fetched info with the snapshot's cached fields filled in for flags
                // not fetched, which may cover more than the requested flags.
                return PackageInfoUtil.copyFields(packageInfo, missingFlags, info, flags);
            }
        }
        return fetchPackageInfo(str, i);
    }

    /**
     * Refetches with every flag the entry holds and bumps one counter per kind of change, or the
     * none counter when nothing differs; the cache itself is updated through fetchPackageInfo.
     */
    private void refreshEntry(String str) throws PackageManager.NameNotFoundException {
        PackageInfo info;
        int flags;
        synchronized (this.cache) {
            PackageInfoEntry packageInfoEntry = this.cache.get(str);
            if (packageInfoEntry == null) {
                return;
            }
            info = packageInfoEntry.getInfo();
            flags = packageInfoEntry.getFlags();
        }
        PackageInfo fetchPackageInfo = fetchPackageInfo(str, flags);
        boolean unchanged = true;
        if (PackageInfoUtil.differsByFlags(fetchPackageInfo, info, flags)) {
            this.logger.get().incrementCounter("/packageinfocache/delta/extradata");
            unchanged = false;
        }
        if (PackageInfoUtil.differs(fetchPackageInfo, info)) {
            this.logger.get().incrementCounter("/packageinfocache/delta/base");
            unchanged = false;
        }
        if (unchanged) {
            this.logger.get().incrementCounter("/packageinfocache/delta/none");
        }
    }

    public PackageInfo fetchPackageInfo(String str, int i) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = this.packageManager.get().getPackageInfo(str, i);
        if (!this.liveConfig.get().isEnabled("appmanager_package_info_cache")) {
            return packageInfo;
        }
        synchronized (this.cache) {
            // Only flag sets within the mask are merged, so an entry never holds fields for other
            // flags.
            if (PackageInfoUtil.isDefaultFlagSet(i)) {
                if (!isEntryFresh(str)) {
                    this.cache.put(str, new PackageInfoEntry(this.clock.get()));
                }
                this.cache.get(str).merge(packageInfo, i);
            }
        }
        return packageInfo;
    }

    public void invalidate(String str) {
        synchronized (this.cache) {
            this.cache.remove(str);
        }
    }

    private boolean isEntryFresh(String str) {
        boolean fresh;
        synchronized (this.cache) {
            fresh = this.cache.containsKey(str) && !this.cache.get(str).isExpired();
        }
        return fresh;
    }
}
