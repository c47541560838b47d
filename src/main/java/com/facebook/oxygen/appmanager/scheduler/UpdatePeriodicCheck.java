/*
 * A periodic task that reads the last server-sync time from the gatekeeper preferences and calls
 * SchedulerManager.stopScheduling when that time is more than four days old.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

import java.util.concurrent.TimeUnit;

/**
 * Periodic check that calls the scheduler when the last server sync is older than four days.
 */
public class UpdatePeriodicCheck implements PeriodicWorkTask {

    /**
     * Four days is 345,600,000 ms.
     */
    private static final long CHECK_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(4);

    private final Provider<SchedulerManager> schedulerManager;
    private final Provider<SharedPreferences> sharedPreferences;
    private final Provider<Clock> clock;
    private InjectionContext injectionContext;

    public static final UpdatePeriodicCheck create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new UpdatePeriodicCheck(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public UpdatePeriodicCheck(InjectionContext injector) {
        injectionContext = new InjectionContext(0, injector);
        schedulerManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_MANAGER, injectionContext);
        sharedPreferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.GATEKEEPER_PREFERENCES, injectionContext);
        clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, injectionContext);
    }

    @Override
    public void run() {
        // A missing timestamp reads as -1, so now minus -1 exceeds four days for any clock value
        // above 345,599,999, and the scheduler call fires whenever no sync was recorded.
        long lastUpdate = sharedPreferences.get().getLong("server_sync_timestamp", -1L);
        // The comparison is strict. With a sync at 1,000,000,000 and now at 1,345,600,000, the
        // difference equals the interval and nothing happens; one millisecond later, the call
        // fires.
        if (clock.get().now() - lastUpdate > CHECK_INTERVAL_MILLIS) {
            schedulerManager.get().stopScheduling();
        }
    }

    @Override
    public String getName() {
        return "UpdatePeriodicCheck";
    }

}
