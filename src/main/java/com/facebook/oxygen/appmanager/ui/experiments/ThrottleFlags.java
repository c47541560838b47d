/*
 * Reads two boolean throttling experiments, retry and sync, from the quick-experiment provider
 * with false as the fallback; create brackets construction with the injection scope.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class ThrottleFlags {
    /**
     * Each getter calls get() on this provider for every read, and no values are held here.
     */
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final ThrottleFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new ThrottleFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    ThrottleFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isRetryEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.RETRY_ENABLED, false);
    }

    public boolean isSyncEnabled() {
        // Calls the four-argument getBoolean with an extra 0 before the key, while isRetryEnabled
        // uses the three-argument form; each getter keeps its own form.
        return this.qeStore.get().getBoolean(0, 0, ExperimentParams.SYNC_ENABLED, false);
    }
}
