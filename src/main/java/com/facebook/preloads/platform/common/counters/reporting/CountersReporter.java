/*
 * Reads the current counters from the store, logs their positive deltas as a "counters" map on an
 * analytics event, then hands the same snapshot back to the store through restoreCounters. The
 * store and the logger supplier come from injection providers, and provide lazily builds one
 * shared reporter. Logging is skipped when the event is not sampled, but report still calls
 * restoreCounters in that case.
 */
package com.facebook.preloads.platform.common.counters.reporting;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.counters.model.CountersSnapshot;

import java.util.Iterator;

public class CountersReporter {

    private final Provider<CountersStore> repository;
    private final Provider<LoggerSupplier> loggerSupplier;

	public CountersReporter(InjectionContext delegate) {
		repository = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, mInjectionContext);
		loggerSupplier = InjectorRegistry.getProvider(BindingIds.BindingKeys.LOGGER_SUPPLIER_ID, mInjectionContext);
		mInjectionContext = new InjectionContext(0, delegate);
    }

    static private volatile CountersReporter INSTANCE;

    /**
     * Lazy shared instance: the volatile read lets callers skip the lock once the reporter exists.
     * Construction runs only when PooledInjectionContext.obtain returns a context; otherwise the
     * current field value, which may still be null, is returned.
     */
    public static final CountersReporter provide(InjectionContext unscopedApplicationContext, Object thisObj) {
        if (INSTANCE == null) {
            synchronized(CountersReporter.class){
                PooledInjectionContext pooledUnscopedApplicationContext = PooledInjectionContext.obtain(INSTANCE, unscopedApplicationContext);
                if (pooledUnscopedApplicationContext!= null) {
                    try {
                        InjectionContext applicationInjector = unscopedApplicationContext.getApplicationInjector();
                        // The application injector is made current while the instance is constructed.
                        try {
                            InjectorRegistry.enterScope(applicationInjector);
                            INSTANCE = new CountersReporter(applicationInjector);
                        } finally {
                            // Runs in finally so the scope is left even if the constructor throws.
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledUnscopedApplicationContext.release();
                    }
                }
            }
        }
        return INSTANCE;
    }

    private InjectionContext mInjectionContext;

    protected void upload(CountersSnapshot counters) {
        EventBuilder logger = loggerSupplier.get().getLogger();

        // An unsampled event is dropped here without filling in its params.
        if (!logger.isSampled()) {
            return;
        }

        StatsBuilder statsBuilder = logger.getParams();
        writeCounters(counters, statsBuilder);
        logger.log();
    }

    protected void writeCounters(CountersSnapshot counters, StatsBuilder statsBuilder) {
        StatsBuilder countersStatsBuilder = statsBuilder.addMap("counters");
        Iterator<String> iter = counters.getNames().iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            long delta = counters.getCounter(name).getDelta();
            // Only positive deltas are written; for deltas {/a: 3, /b: 0} the map gets just /a =
            // 3.
            if (delta > 0) {
                countersStatsBuilder.put(name, Long.valueOf(delta));
            }
        }
    }

    public void report() {
        CountersSnapshot counters = repository.get().getCounters();
        upload(counters);
        // Restore follows the upload attempt and receives the exact snapshot that was read.
        repository.get().restoreCounters(counters);
    }
}
