/*
 * Reads timing and batching experiments, all through the four-argument provider methods with
 * leading arguments 0 and 1. Integer reads use -1 as the fallback, except the attempt count, which
 * uses 3. Booleans fall back to false.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class TimingFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final TimingFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new TimingFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    TimingFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public int getMaxAttempts() {
        return this.qeStore.get().getInt(0, 1, ExperimentParams.MAX_ATTEMPTS, 3);
    }

    public boolean isBackoffEnabled() {
        return this.qeStore.get().getBoolean(0, 1, ExperimentParams.BACKOFF_ENABLED, false);
    }

    public int getDelayMs() {
        // A caller using this as a delay must handle the -1 fallback, which is negative.
        return this.qeStore.get().getInt(0, 1, ExperimentParams.DELAY_MS, -1);
    }

    // Read as an int parameter and widened to float.
    public float getScaleFactor() {
        // The -1 fallback is an int, so the fallback case returns -1.0f, and fractional factors
        // cannot come from this int read.
        return this.qeStore.get().getInt(0, 1, ExperimentParams.SCALE_FACTOR, -1);
    }

    public boolean isFastPathEnabled() {
        return this.qeStore.get().getBoolean(0, 1, ExperimentParams.FAST_PATH_ENABLED, false);
    }

    public int getBatchSize() {
        return this.qeStore.get().getInt(0, 1, ExperimentParams.BATCH_SIZE, -1);
    }

    public boolean isCacheEnabled() {
        // Reads TIMING_CACHE_ENABLED, a key separate from the CACHE_ENABLED key that
        // CacheFlags.isCacheEnabled reads, even though the method names match.
        return this.qeStore.get().getBoolean(0, 1, ExperimentParams.TIMING_CACHE_ENABLED, false);
    }
}
