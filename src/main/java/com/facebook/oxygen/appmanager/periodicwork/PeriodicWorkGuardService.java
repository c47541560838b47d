package com.facebook.oxygen.appmanager.periodicwork;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.wakelock.WakeLockManager;

import javax.inject.Inject;

/**
 * Service to handle the package-replaced intent and the battery and connectivity callbacks of the
 * periodic work guard.
 */
public class PeriodicWorkGuardService extends BaseIntentService {
    @Inject WakeLockManager lockManager;
    @Inject ErrorReporter errorReporter;
    @Inject ConditionStateStore conditionProvider;
    @Inject PeriodicWorkScheduler guardScheduler;
    @Inject GuardState guardState;

    static void injectMembers(PeriodicWorkGuardService service, WakeLockManager lockManager,
            ErrorReporter errorReporter, ConditionStateStore conditionProvider,
            PeriodicWorkScheduler guardScheduler, GuardState guardState) {
        service.lockManager = lockManager;
        service.errorReporter = errorReporter;
        service.conditionProvider = conditionProvider;
        service.guardScheduler = guardScheduler;
        service.guardState = guardState;
    }

    public PeriodicWorkGuardService() {
        super("PeriodicWorkGuardService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inject(PeriodicWorkGuardService.class, this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Taken at the start of every intent, before the action is checked.
        lockManager.acquire();

        DebugLogger.debug("PeriodicWorkGuardService", "onHandleIntent(): %s", intent);
        String action = intent.getAction();
        if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_PACKAGE_REPLACED".equals(action)) {
            // The stored guard states and both condition states are handed over before reset().
            // This way the scheduler sees the values from before the package was replaced.
            guardScheduler.handleGuardPackageReplaced(
                    guardState.getBatteryGuardState(),
                    guardState.getConnectivityGuardState(),
                    conditionProvider.getState(PeriodicWorkCondition.BATTERY),
                    conditionProvider.getState(PeriodicWorkCondition.CONNECTIVITY)
            );
            // Cleared only after handling, so the call above still reads the old guard states.
            guardState.reset();
        } else if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK".equals(action)) {
            // The scheduler sees the condition states from before this callback is recorded.
            // Swapping this call with recordCallback would change what it is given.
            guardScheduler.handleGuardCallback(
                    PeriodicWorkCondition.BATTERY,
                    guardState.getBatteryGuardState(),
                    guardState.getConnectivityGuardState(),
                    conditionProvider.getState(PeriodicWorkCondition.BATTERY),
                    conditionProvider.getState(PeriodicWorkCondition.CONNECTIVITY)
            );
            // Recorded after handling, so the next callback sees this one.
            conditionProvider.recordCallback(PeriodicWorkCondition.BATTERY);
        } else if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK".equals(action)) {
          guardScheduler.handleGuardCallback(
            PeriodicWorkCondition.CONNECTIVITY,
            guardState.getBatteryGuardState(),
            guardState.getConnectivityGuardState(),
            conditionProvider.getState(PeriodicWorkCondition.BATTERY),
            conditionProvider.getState(PeriodicWorkCondition.CONNECTIVITY)
          );
          conditionProvider.recordCallback(PeriodicWorkCondition.CONNECTIVITY);
        } else {
            // Unknown actions are logged and reported without touching guard or condition state.
            DebugLogger.warn("PeriodicWorkGuardService", "onHandleIntent(): unknown intent received=%s", intent);
            errorReporter.report("PERIODICWORK_GUARD_SERVICE_UNKNOWN_ACTION", "Unrecognized action = " + action);
        }
    }

    private static <T extends Context> void inject(Class<T> type, T context) {
        injectFromContext(type, context, context);
    }

    private static void injectFromContext(Class type, Object instance, Context context) {
        InjectionContext injector = ServiceLocator.get(context);
        injectMembers((PeriodicWorkGuardService) instance, WakeLockManager.getInstance(injector),
                ErrorReporterFactory.getInstance(injector), ConditionStateStoreFactory.getInstance(injector),
                PeriodicWorkScheduler.getInstance(injector), GuardState.getInstance(injector));
    }
}
