/*
 * Reads two boolean experiments, warmup and preload, from the quick-experiment provider with false
 * as the fallback. The constructor builds its child injection context before the provider lookup
 * that uses it.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class WarmupFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final WarmupFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new WarmupFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    WarmupFlags(InjectionContext injectionContext) {
        // Must stay ahead of the lookup on the next line, which reads this.scope.
        this.scope = new InjectionContext(0, injectionContext);
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
    }

    public boolean isWarmupEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.WARMUP_ENABLED, false);
    }

    public boolean isPreloadEnabled() {
        // Uses the four-argument getBoolean with an extra 0 before the key, unlike
        // isWarmupEnabled, which uses the three-argument form.
        return this.qeStore.get().getBoolean(0, 0, ExperimentParams.PRELOAD_ENABLED, false);
    }
}
