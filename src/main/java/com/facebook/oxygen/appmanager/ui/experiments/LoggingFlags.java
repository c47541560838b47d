/*
 * Holds five boolean logging experiments (logging, tracing, metrics, crash reports and debug),
 * each read from the quick-experiment provider with false as the fallback. create enters the given
 * injection scope only while constructing. Nothing is cached, so each call queries the provider
 * again.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class LoggingFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final LoggingFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new LoggingFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    LoggingFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isLoggingEnabled() {
        // Unlike the other getters here, this uses the four-argument getBoolean overload, with an
        // extra leading 0 before the parameter key. Keep that argument when editing, since the two
        // overloads are distinct calls.
        return this.qeStore.get().getBoolean(0, 0, ExperimentParams.LOGGING_ENABLED, false);
    }

    public boolean isTracingEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.TRACING_ENABLED, false);
    }

    public boolean isMetricsEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.METRICS_ENABLED, false);
    }

    public boolean isCrashReportEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.CRASH_REPORT_ENABLED, false);
    }

    public boolean isDebugEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.DEBUG_ENABLED, false);
    }
}
