package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.ids.InjectorIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionContext2;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.QuickExperimentParams;

/**
 * Warmup and preload experiment flags, both with false as the default argument.
 */
public class WarmupFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    /**
     * The scope is entered before construction and exited in finally, so it is left even when the
     * constructor throws.
     */
    public static final WarmupFlags create(InjectionContext2 injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new WarmupFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    WarmupFlags(InjectionContext2 injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(InjectorIds.Bindings.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isWarmupEnabled() {
        return this.qeStore.get().getBoolean(0, QuickExperimentParams.WARMUP_ENABLED, false);
    }

    public boolean isPreloadEnabled() {
        // Unlike isWarmupEnabled, this read goes through getBooleanWithMode with mode argument 0.
        return this.qeStore.get().getBooleanWithMode(0, 0, QuickExperimentParams.PRELOAD_ENABLED, false);
    }
}
