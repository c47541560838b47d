/*
 * Reads the periodic-work back-end choice from shared preferences: useJobScheduler is true unless
 * the force-alarm-manager flag is stored as true. getInstance fetches the bound instance through
 * the injector, while create builds a new one inside the given scope.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class PeriodicWorkSettings {

    private InjectionContext scope;

    private final Provider<SharedPreferences> preferences;

    public static final PeriodicWorkSettings getInstance(InjectionContext injectorLike) {
        return (PeriodicWorkSettings) InjectorRegistry.getInstance(PeriodicWorkQueuesModule.PeriodicWorkIds.clockProviderId, injectorLike, null);
    }

    public static final PeriodicWorkSettings create(InjectionContext injectorLike, Object obj) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new PeriodicWorkSettings(injectorLike);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PeriodicWorkSettings(InjectionContext injectorLike) {

        // Preferences are resolved on each useJobScheduler call, so the latest stored flag is
        // used.
        this.preferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.scope);
        this.scope = new InjectionContext(0, injectorLike);
    }

    /**
     * An absent key reads as false, so without a stored flag the job scheduler is chosen.
     */
    public boolean useJobScheduler() {
        return !this.preferences.get().getBoolean("/oxygen/app_manager/periodicwork/force_alarm_manager", false);
    }
}
