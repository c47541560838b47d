/*
 * Reads card-related experiment values: two boolean switches with fallback false, and maximum and
 * minimum item counts, both with a fallback of 1. create brackets construction with the injector
 * scope, and each getter queries the provider again rather than storing results.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class CardFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final CardFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new CardFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    CardFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isCardEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.CARD_ENABLED, false);
    }

    public boolean isStickyEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.STICKY_ENABLED, false);
    }

    /**
     * Both bounds pass 1 as their fallback, so in the fallback case max and min are equal, and a
     * range check must accept max == min.
     */
    public int getMaxItems() {
        return this.qeStore.get().getInt(0, ExperimentParams.MAX_ITEMS, 1);
    }

    public int getMinItems() {
        return this.qeStore.get().getInt(0, ExperimentParams.MIN_ITEMS, 1);
    }
}
