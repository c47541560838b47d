/*
 * Handles the periodic work guard intents after initialization completes: a package-replaced
 * action and the battery and connectivity guard callbacks. Each handled branch reads the same four
 * values from the PeriodicWorkGuard fields: the battery and connectivity last-guard values and
 * last-executed values. It hands them to PeriodicWorkScheduler and then makes a follow-up call on
 * the guard. Unknown actions are logged and reported.
 */
package com.facebook.oxygen.appmanager.periodicwork;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkGuard;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkType;

import javax.inject.Inject;

/**
 * Service to handle the package-replaced intent and the battery and connectivity callbacks of the
 * periodic work guard.
 */
public class PeriodicWorkGuardService extends BaseIntentService {
    @Inject InitGate lockManager;
    @Inject ErrorLogger errorReporter;
    /**
     * conditionProvider and guardState are filled by the same PeriodicWorkGuard lookup. The code
     * reads last-executed values through the first field and last-guard values through the second.
     */
    @Inject PeriodicWorkGuard conditionProvider;
    @Inject PeriodicWorkScheduler guardScheduler;
    @Inject PeriodicWorkGuard guardState;

    /**
     * Sets the five injected fields, which onCreate fills before any intent is handled.
     */
    static void injectMembers(PeriodicWorkGuardService service, InitGate lockManager,
            ErrorLogger errorReporter, PeriodicWorkGuard conditionProvider,
            PeriodicWorkScheduler guardScheduler, PeriodicWorkGuard guardState) {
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
        // Blocks until the InitGate reports initialization, so nothing below runs earlier.
        lockManager.awaitInitialized();

        DebugLogger.debug("PeriodicWorkGuardService", "onHandleIntent(): %s", intent);
        String action = intent.getAction();
        if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_PACKAGE_REPLACED".equals(action)) {
            // All four values are read before the scheduler call, in the order battery guard,
            // connectivity guard, battery executed, connectivity executed.
            guardScheduler.handleGuardPackageReplaced(
                    guardState.getBatteryLastGuard(),
                    guardState.getConnectivityLastGuard(),
                    conditionProvider.getBatteryLastExecuted(),
                    conditionProvider.getConnectivityLastExecuted()
            );
            // Runs only after the scheduler has handled the package replacement with the values
            // read above.
            guardState.reschedule2();
        } else if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK".equals(action)) {
            // The PeriodicWorkType argument tells the scheduler which condition fired. The
            // remaining arguments are read in the same order as in the package-replaced branch.
            guardScheduler.handleGuardCallback(
                    PeriodicWorkType.BATTERY,
                    guardState.getBatteryLastGuard(),
                    guardState.getConnectivityLastGuard(),
                    conditionProvider.getBatteryLastExecuted(),
                    conditionProvider.getConnectivityLastExecuted()
            );
            // This is recorded after the scheduler call, so the scheduler received the
            // last-executed values read before it.
            conditionProvider.onBatteryBoundExecution();
        } else if ("com.facebook.oxygen.appmanager.periodicwork.GUARD_CONNECTIVITY_CALLBACK".equals(action)) {
          guardScheduler.handleGuardCallback(
            PeriodicWorkType.CONNECTIVITY,
            guardState.getBatteryLastGuard(),
            guardState.getConnectivityLastGuard(),
            conditionProvider.getBatteryLastExecuted(),
            conditionProvider.getConnectivityLastExecuted()
          );
          // Same order as the battery branch: the execution is recorded after the scheduler call.
          conditionProvider.onConnectivityBoundExecution();
        } else {
            DebugLogger.warn("PeriodicWorkGuardService", "onHandleIntent(): unknown intent received=%s", intent);
            // The action is included in the report so that unexpected senders can be told apart.
            errorReporter.reportError("PERIODICWORK_GUARD_SERVICE_UNKNOWN_ACTION", "Unrecognized action = " + action);
        }
    }

    private static <T extends Context> void inject(Class<T> type, T context) {
        injectFromContext(type, context, context);
    }

    private static void injectFromContext(Class type, Object instance, Context context) {
        InjectionContext injector = ServiceLocator.get(context);
        // Both PeriodicWorkGuard fields are filled by getInstance calls with identical arguments.
        injectMembers((PeriodicWorkGuardService) instance, InitGate.getInstance(injector, null),
                ErrorReportingModule.getErrorLogger(injector), PeriodicWorkGuard.getInstance(injector, null),
                PeriodicWorkScheduler.getInstance(injector), PeriodicWorkGuard.getInstance(injector, null));
    }
}
