/*
 * Gates one experiment boolean on the caller's package name. Only an exact match of one fixed
 * package reaches the provider, and any other package gets false without the flag being read.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class KatanaGate {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final KatanaGate create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new KatanaGate(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    KatanaGate(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    // Only the main Facebook app package can have this flag turned on.
    public boolean isKatanaFlagOn(String packageName) {
        // equals is called on packageName first, so a null argument throws NullPointerException.
        // The && short-circuits: for example "com.example" returns false and never calls
        // qeStore.get().
        return (packageName.equals("com.facebook.katana") && this.qeStore.get().getBoolean(0, ExperimentParams.KATANA_FLAG, false));
    }
}
