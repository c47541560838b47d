/*
 * Exposes three boolean animation experiments (fade, slide and bounce), read through a
 * quick-experiment provider obtained from the injector. create enters the given injection scope,
 * builds the instance and then leaves the scope. Each getter asks the provider afresh, with false
 * as the fallback.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class AnimationFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    /**
     * The scope is exited in finally, so an exception from the constructor still leaves the
     * registry's enter and exit calls balanced.
     */
    public static final AnimationFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new AnimationFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    AnimationFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isFadeEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.FADE_ENABLED, false);
    }

    public boolean isSlideEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.SLIDE_ENABLED, false);
    }

    public boolean isBounceEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.BOUNCE_ENABLED, false);
    }
}
