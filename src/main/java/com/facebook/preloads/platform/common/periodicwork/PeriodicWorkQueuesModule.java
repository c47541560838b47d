/*
 * Injection module that selects which PeriodicWorkScheduler implementation the program uses and
 * gathers the binding ids of the periodic-work graph. create obtains a provider for the
 * job-scheduler implementation, a provider for the executor implementation and the settings
 * instance. choose then resolves only the provider the settings select.
 */
package com.facebook.preloads.platform.common.periodicwork;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;

import javax.inject.Provider;

public abstract class PeriodicWorkQueuesModule extends InjectionModule {

    /**
     * Short aliases for binding keys. Several are the same keys other classes look up directly:
     * queuesId is the scheduler key PeriodicWorkManager uses, and clockProviderId is the key
     * PeriodicWorkSettings.getInstance resolves.
     */
    public static final class PeriodicWorkIds {
        public static final int batteryJobsId = BindingIds.BindingKeys.periodicWorkTasks;
        public static final int clockId = BindingIds.BindingKeys.periodicWorkClock;
        public static final int clockProviderId = BindingIds.BindingKeys.PERIODIC_WORK_SETTINGS_ID;
        public static final int connectivityJobsId = BindingIds.BindingKeys.periodicWorkConnectivityTasks;
        public static final int connectivityLoggerId = BindingIds.BindingKeys.periodicWorkConnectivityLogger;
        public static final int executionId = BindingIds.BindingKeys.periodicWorkExecution;
        public static final int executorProviderId = BindingIds.BindingKeys.PERIODIC_WORK_GUARD_ID;
        public static final int gatekeeperId = BindingIds.BindingKeys.periodicWorkGatekeeper;
        public static final int gatekeeperSetId = BindingIds.BindingKeys.periodicWorkGatekeeperSet;
        public static final int jobExecutorId = BindingIds.BindingKeys.periodicWorkJobExecutor;
        public static final int loggerId = BindingIds.BindingKeys.periodicWorkLogger;
        public static final int preferencesId = BindingIds.BindingKeys.periodicWorkPreferences;
        public static final int queuesId = BindingIds.BindingKeys.PERIODIC_WORK_SCHEDULER_ID;
        public static final int registryId = BindingIds.BindingKeys.periodicWorkJobRegistry;
        public static final int registryProviderId = BindingIds.BindingKeys.PERIODIC_WORK_REGISTRY_ID;
        public static final int reporterId = BindingIds.BindingKeys.periodicWorkStatusReporter;
        public static final int schedulerId = BindingIds.BindingKeys.PERIODIC_WORK_JOB_SCHEDULER_ID;
        public static final int settingsId = BindingIds.BindingKeys.periodicWorkConfig;
        public static final int batteryLoggerId = BindingIds.BindingKeys.PERIODIC_WORK_REPORTER_ID;
    }

    /**
     * Factory for the scheduler binding; both implementations are passed as unresolved providers,
     * and only the selected one's get is called, so the other is never built here.
     */
    public static final PeriodicWorkScheduler create(InjectionContext injectorLike, Object obj) {
        return choose(PeriodicWorkJobScheduler.getProvider(injectorLike), PeriodicWorkExecutor.getProvider(injectorLike), PeriodicWorkSettings.getInstance(injectorLike));
    }

    // Uses the job scheduler unless the alarm manager is forced in the settings.
    static PeriodicWorkScheduler choose(Provider<PeriodicWorkJobScheduler> schedulersProvider,
                                        Provider<PeriodicWorkExecutor> executorsProvider, PeriodicWorkSettings settings) {
        // The setting is read on every call, so each call reflects the currently stored flag.
        return settings.useJobScheduler() ? schedulersProvider.get() : executorsProvider.get();
    }
}
