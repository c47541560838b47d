/*
 * Reports whether the WorkManager integration is turned on by reading a boolean quick-experiment
 * parameter through a lazily resolved provider. getInstance creates a new object on every call,
 * with the given injector entered as the current scope while the constructor runs.
 */
package com.facebook.oxygen.common.androidx.workmanager.config;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

/** Configuration parameters for the library. */
public class WorkManagerExperiment {
    public static final WorkManagerExperiment getInstance(
            final InjectionContext inj, Object caller) {
        try {
            InjectorRegistry.enterScope(inj);

            return new WorkManagerExperiment(inj);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public WorkManagerExperiment(final InjectionContext inj) {
        this.qeProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        {
            InjectionContext _mut = new InjectionContext(0, inj);
            this.scope = _mut;
        }
    }

    /**
     * Resolves the provider on each call and passes false as the default value for the parameter.
     */
    public boolean isEnabled() {
        return this.qeProvider.get().getBoolean(0, 0, ExperimentParams.WORK_MANAGER_ENABLED, false);
    }

    private final Provider<QuickExperimentProvider> qeProvider;
    private InjectionContext scope;
}
