/*
 * Groups four boolean UI experiments (compact mode, banner, prefetch and auto update), each read
 * from the quick-experiment provider with false as the fallback. create enters the given injection
 * scope only while the constructor runs. The getters query the provider on every call, so no value
 * is held in this object.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class ToggleFlagsB {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    /**
     * The finally block makes sure exitScope runs even if construction throws, keeping enter and
     * exit paired.
     */
    public static final ToggleFlagsB create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new ToggleFlagsB(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    ToggleFlagsB(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isCompactModeEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.COMPACT_MODE_ENABLED, false);
    }

    public boolean isBannerEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.BANNER_ENABLED, false);
    }

    public boolean isPrefetchEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.PREFETCH_ENABLED, false);
    }

    public boolean isAutoUpdateEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.AUTO_UPDATE_ENABLED, false);
    }
}
