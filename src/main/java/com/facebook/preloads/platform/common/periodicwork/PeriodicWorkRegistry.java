/*
 * Holds the injected sets of battery-bound and connectivity-bound tasks and exposes them only
 * while the periodic-work gatekeeper is enabled. The flag is read through the feature-flag
 * provider on every call, so a change applies at once to both the getters and the has checks.
 */
package com.facebook.preloads.platform.common.periodicwork;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.HashSet;
import java.util.Set;

public class PeriodicWorkRegistry {

    /**
     * Resolved on each isEnabled call rather than once.
     */
    private final Provider<FeatureFlags> gatekeepers;

    private final Set<PeriodicWorkTask> batteryJobs;

    private InjectionContext scope;

    private final Set<PeriodicWorkConnectivityTask> connectivityJobs;

    public static final PeriodicWorkRegistry create(InjectionContext injectorLike, Object obj) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new PeriodicWorkRegistry(injectorLike);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PeriodicWorkRegistry(InjectionContext injectorLike) {

        // Raw casts, because the injector returns untyped sets of the bound tasks.
        this.batteryJobs = (Set) InjectorRegistry.getSet(BindingIds.BindingKeys.periodicWorkTasks, this.scope);
        this.connectivityJobs = (Set) InjectorRegistry.getSet(BindingIds.BindingKeys.periodicWorkConnectivityTasks, this.scope);
        this.gatekeepers = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, this.scope);
        this.scope = new InjectionContext(0, injectorLike);
    }

    /**
     * Returns a new empty set when disabled, so callers iterate nothing; when enabled it returns
     * the injected set itself, not a copy.
     */
    public Set<PeriodicWorkTask> getBatteryJobs() {
        return isEnabled() ? this.batteryJobs : new HashSet<>();
    }

    public Set<PeriodicWorkConnectivityTask> getConnectivityJobs() {
        return isEnabled() ? this.connectivityJobs : new HashSet<>();
    }

    /**
     * Checks the flag first, so an empty set and a disabled gatekeeper both give false.
     */
    public boolean hasBatteryJobs() {
        return isEnabled() && !this.batteryJobs.isEmpty();
    }

    public boolean hasConnectivityJobs() {
        return isEnabled() && !this.connectivityJobs.isEmpty();
    }

    private boolean isEnabled() {
        return this.gatekeepers.get().isEnabled("oxygen_preloads_enable_periodicwork");
    }
}
