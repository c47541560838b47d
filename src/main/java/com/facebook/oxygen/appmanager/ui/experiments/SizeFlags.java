/*
 * Scales dimensions by float experiment factors and exposes two integer limits with fallbacks 30
 * and 150. Each scale method multiplies its input by the factor read from the provider (fallback
 * 0.8) and truncates the product to int.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class SizeFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final SizeFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new SizeFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    SizeFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public int scaleWidth(int width) {
        // The cast truncates toward zero: width 101 with factor 0.8 gives 80.8, returned as 80,
        // and -101 gives -80. Products beyond int range clamp to Integer.MAX_VALUE or
        // Integer.MIN_VALUE.
        return (int) (((float) width) * this.qeStore.get().getFloat(0, ExperimentParams.WIDTH_SCALE, 0.8f));
    }

    public int scaleHeight(int height) {
        // Same truncation as scaleWidth, but using the separate HEIGHT_SCALE factor.
        return (int) (((float) height) * this.qeStore.get().getFloat(0, ExperimentParams.HEIGHT_SCALE, 0.8f));
    }

    public int getPrimaryLimit() {
        return this.qeStore.get().getInt(0, ExperimentParams.PRIMARY_LIMIT, 30);
    }

    public int getSecondaryLimit() {
        return this.qeStore.get().getInt(0, ExperimentParams.SECONDARY_LIMIT, 150);
    }
}
