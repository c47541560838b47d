/*
 * Reads two boolean notification experiments, a general notifications switch and a badge switch,
 * from the quick-experiment provider, each with false as the fallback.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class NotificationFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    /**
     * Enters the given injection scope just for the constructor; the finally block exits it
     * whether or not construction throws.
     */
    public static final NotificationFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new NotificationFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    NotificationFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    /**
     * Each call queries the provider afresh, and nothing is stored on this object.
     */
    public boolean isNotificationsEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.NOTIFICATIONS_ENABLED, false);
    }

    public boolean isBadgeEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.BADGE_ENABLED, false);
    }
}
