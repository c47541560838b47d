/*
 * Reads polling experiments: an enable flag, a poll interval in seconds with fallback 604800, and
 * a retry count with fallback 1. The constructor creates the child injection context before
 * looking up the provider with it. Each getter then queries that provider on every call.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class PollingFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final PollingFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new PollingFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    PollingFlags(InjectionContext injectionContext) {
        // Assigned before the lookup on the next line, which passes this.scope; swapping the two
        // lines would pass null.
        this.scope = new InjectionContext(0, injectionContext);
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
    }

    public boolean isPollingEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.POLLING_ENABLED, false);
    }

    public int getPollIntervalSec() {
        return this.qeStore.get().getInt(0, ExperimentParams.POLL_INTERVAL_SEC, 604800);
    }

    public int getPollRetries() {
        return this.qeStore.get().getInt(0, ExperimentParams.POLL_RETRIES, 1);
    }
}
