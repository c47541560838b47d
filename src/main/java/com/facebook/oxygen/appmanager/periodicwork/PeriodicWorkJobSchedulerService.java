/*
 * Sets up periodic JobScheduler work when the settings enable it, and acts only on the
 * package-replaced action sent at boot. After waiting on the InitGate, a disabled setting ends
 * handling with no effect. This mirrors the alarm service, which cancels its alarms in the
 * opposite case. When the job policy reports no verified scheduled jobs, runAll is invoked on the
 * scheduler, and runJobsOfType is invoked on the policy for BATTERY and CONNECTIVITY.
 */
package com.facebook.oxygen.appmanager.periodicwork;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkJobScheduler;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkQueuesModule;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkScheduler;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkSettings;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkType;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Service to schedule JobScheduler jobs for the battery and connectivity conditions of
 * {@link PeriodicWorkType}, when JobScheduler scheduling is enabled in
 * {@link PeriodicWorkSettings}.
 */
public class PeriodicWorkJobSchedulerService extends BaseIntentService {
    @Inject InitGate lockManager;
    @Inject ErrorLogger errorReporter;
    @Inject PeriodicWorkScheduler jobScheduler;
    @Inject PeriodicWorkSettings featureFlags;
    /**
     * This is a Provider, so the job policy is only obtained when the package-replaced action
     * arrives with JobScheduler enabled.
     */
    @Inject Provider<PeriodicWorkJobScheduler> jobPolicyProvider;

    /**
     * Sets the five injected fields. The provider parameter is a raw Provider and is assigned as
     * given.
     */
    static void injectMembers(PeriodicWorkJobSchedulerService service, InitGate lockManager,
            ErrorLogger errorReporter, PeriodicWorkScheduler jobScheduler, PeriodicWorkSettings featureFlags,
            Provider jobPolicyProvider) {
        service.lockManager = lockManager;
        service.errorReporter = errorReporter;
        service.jobScheduler = jobScheduler;
        service.featureFlags = featureFlags;
        service.jobPolicyProvider = jobPolicyProvider;
    }

    public PeriodicWorkJobSchedulerService() {
        super("PeriodicWorkJobSchedulerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inject(PeriodicWorkJobSchedulerService.class, this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocks until the InitGate reports initialization, so nothing below runs earlier.
        lockManager.awaitInitialized();

        DebugLogger.debug("PeriodicWorkJobSchedulerService", "onHandleIntent(): %s", intent);
        // Returns without reporting anything when JobScheduler is off, even for unknown actions.
        if (!featureFlags.useJobScheduler()) {
            DebugLogger.debug("PeriodicWorkJobSchedulerService", "onHandleIntent() JobScheduler is disabled");
            return;
        }

        String action = intent.getAction();
        if ("com.facebook.oxygen.appmanager.periodicwork.JOBSCHEDULER_PACKAGE_REPLACED".equals(action)) {
            // A job policy is fetched from the provider each time this action is handled.
            PeriodicWorkJobScheduler jobPolicy = jobPolicyProvider.get();
            // If verifyScheduledJobs returns true, no scheduling calls are made, so a boot with
            // jobs already verified changes nothing here.
            if (!jobPolicy.verifyScheduledJobs()) {
                // No jobs are known to be scheduled, so schedule the periodic jobs.
                jobScheduler.runAll();
                // runAll is invoked first, then battery and connectivity are handed to the policy
                // in that order.
                jobPolicy.runJobsOfType(PeriodicWorkType.BATTERY);
                jobPolicy.runJobsOfType(PeriodicWorkType.CONNECTIVITY);
            }
        } else {
            DebugLogger.warn("PeriodicWorkJobSchedulerService", "onHandleIntent(): unknown intent received=%s", intent);
            errorReporter.reportError("PERIODICWORK_JOBSCHEDULER_SERVICE_UNKNOWN_ACTION", "Unrecognized action = " + action);
        }
    }

    private static <T extends Context> void inject(Class<T> type, T context) {
        injectFromContext(type, context, context);
    }

    private static void injectFromContext(Class type, Object instance, Context context) {
        InjectionContext injector = ServiceLocator.get(context);
        // The scheduler comes from PeriodicWorkQueuesModule.create and the job policy provider
        // from the registry's JOB_POLICY key.
        injectMembers((PeriodicWorkJobSchedulerService) instance, InitGate.getInstance(injector, null),
                ErrorReportingModule.getErrorLogger(injector), PeriodicWorkQueuesModule.create(injector, null),
                PeriodicWorkSettings.getInstance(injector), InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_POLICY, injector));
    }
}
