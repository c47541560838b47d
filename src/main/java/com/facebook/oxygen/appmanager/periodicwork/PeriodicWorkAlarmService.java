/*
 * Handles alarm-related periodic work intents once app initialization has finished. Each intent
 * first waits on the InitGate. If the settings select JobScheduler instead, the service cancels
 * its alarms and stops. Otherwise the action chooses between running jobs of every
 * PeriodicWorkType, the battery alarm callback and the connectivity alarm callback. Unknown
 * actions are logged and reported, not thrown.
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
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkExecutor;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkSettings;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkType;

import javax.inject.Inject;

/**
 * Service to schedule or reschedule AlarmManager alarms for the conditions defined by
 * {@link PeriodicWorkType}, and to handle the battery and connectivity alarm callbacks.
 */
public class PeriodicWorkAlarmService extends BaseIntentService {
    @Inject InitGate lockManager;
    @Inject ErrorLogger errorReporter;
    @Inject PeriodicWorkExecutor alarmScheduler;
    @Inject PeriodicWorkSettings featureFlags;

    /**
     * Sets the four injected fields. onCreate fills them through injectFromContext before any
     * intent is handled.
     */
    static void injectMembers(PeriodicWorkAlarmService service, InitGate lockManager,
            ErrorLogger errorReporter, PeriodicWorkExecutor alarmScheduler, PeriodicWorkSettings featureFlags) {
        service.lockManager = lockManager;
        service.errorReporter = errorReporter;
        service.alarmScheduler = alarmScheduler;
        service.featureFlags = featureFlags;
    }

    public PeriodicWorkAlarmService() {
        super("PeriodicWorkAlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inject(PeriodicWorkAlarmService.class, this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocks until the InitGate reports initialization, so nothing below runs earlier.
        lockManager.awaitInitialized();

        DebugLogger.debug("PeriodicWorkAlarmService", "onHandleIntent(): %s", intent);
        // Alarms and JobScheduler are exclusive here: while JobScheduler is in use, every incoming
        // action, even an unknown one, only cancels alarms.
        if (featureFlags.useJobScheduler()) {
            DebugLogger.debug("PeriodicWorkAlarmService", "onHandleIntent() AlarmScheduler is disabled");
            this.alarmScheduler.cancelAlarms();
            return;
        }

        // A null action fails every equals check below and ends up in the unknown-action branch.
        String action = intent.getAction();
        if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_PACKAGE_REPLACED".equals(action)) {
            // The bootstrap receiver sends this action on both boot and package replacement, and
            // every PeriodicWorkType is run in enum order.
            for (PeriodicWorkType condition : PeriodicWorkType.values()) {
                alarmScheduler.runJobsOfType(condition);
            }
        } else if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_BATTERY_CALLBACK".equals(action)) {
            alarmScheduler.onBatteryAlarm();
        } else if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_CONNECTIVITY_CALLBACK".equals(action)) {
            alarmScheduler.onConnectivityAlarm();
        } else {
            DebugLogger.warn("PeriodicWorkAlarmService", "onHandleIntent(): unknown intent received=%s", intent);
            // The action is included in the report so that unexpected senders can be told apart.
            errorReporter.reportError("PERIODICWORK_ALARM_SERVICE_UNKNOWN_ACTION", "Unrecognized action = " + action);
        }
    }

    private static <T extends Context> void inject(Class<T> type, T context) {
        injectFromContext(type, context, context);
    }

    private static void injectFromContext(Class type, Object instance, Context context) {
        InjectionContext injector = ServiceLocator.get(context);
        // The fields are filled from factory lookups on the injector found through this service's
        // own context.
        injectMembers((PeriodicWorkAlarmService) instance, InitGate.getInstance(injector, null),
                ErrorReportingModule.getErrorLogger(injector), PeriodicWorkExecutor.createInstance(injector, null),
                PeriodicWorkSettings.getInstance(injector));
    }
}
