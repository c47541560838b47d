/*
 * Supplies the flag list declaring appmanager_package_info_cache with default false, the gate
 * PackageInfoCache checks before using its cache.
 */
package com.facebook.oxygen.common.packages.cache;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class PackageInfoCacheConfig implements FlagSupplier {
    /**
     * Ignores both arguments and returns a new instance each call.
     */
    public static final PackageInfoCacheConfig create(InjectionContext injectionContext2, Object obj) {
        return new PackageInfoCacheConfig();
    }

    /**
     * Returns the same list as getFlags, as the generic supplier value.
     */
    @Override
    public Object get() {
        return getFlags();
    }

    @Override
    public ImmutableList<FlagConfig> getFlags() {
        return ImmutableList.of(new FlagConfig("appmanager_package_info_cache", false));
    }

    PackageInfoCacheConfig() {
    }
}
