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
 * Service to schedule or reschedule AlarmManager alarms for the conditions defined by
 * {@link PeriodicWorkCondition}, and to handle the battery and connectivity alarm callbacks.
 */
public class PeriodicWorkAlarmService extends BaseIntentService {
    @Inject WakeLockManager lockManager;
    @Inject ErrorReporter errorReporter;
    @Inject AlarmScheduler alarmScheduler;
    @Inject PeriodicWorkSettings featureFlags;

    static void injectMembers(PeriodicWorkAlarmService service, WakeLockManager lockManager,
            ErrorReporter errorReporter, AlarmScheduler alarmScheduler, PeriodicWorkSettings featureFlags) {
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
        // Taken before any early return, so it is held for every intent, including the disabled
        // case.
        lockManager.acquire();

        DebugLogger.debug("PeriodicWorkAlarmService", "onHandleIntent(): %s", intent);
        // When JobScheduler scheduling is on, all alarms are cancelled and the intent is dropped.
        // That way alarms and jobs are not both scheduled.
        if (featureFlags.isJobSchedulerEnabled()) {
            DebugLogger.debug("PeriodicWorkAlarmService", "onHandleIntent() AlarmScheduler is disabled");
            this.alarmScheduler.cancelAll();
            return;
        }

        String action = intent.getAction();
        if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_PACKAGE_REPLACED".equals(action)) {
            // After a package replacement every condition is scheduled again.
            for (PeriodicWorkCondition condition : PeriodicWorkCondition.values()) {
                alarmScheduler.schedule(condition);
            }
        } else if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_BATTERY_CALLBACK".equals(action)) {
            alarmScheduler.onBatteryCallback();
        } else if ("com.facebook.oxygen.appmanager.periodicwork.ALARM_CONNECTIVITY_CALLBACK".equals(action)) {
            alarmScheduler.onConnectivityCallback();
        } else {
            // Unknown actions are logged and reported, but nothing is scheduled.
            DebugLogger.warn("PeriodicWorkAlarmService", "onHandleIntent(): unknown intent received=%s", intent);
            errorReporter.report("PERIODICWORK_ALARM_SERVICE_UNKNOWN_ACTION", "Unrecognized action = " + action);
        }
    }

    private static <T extends Context> void inject(Class<T> type, T context) {
        injectFromContext(type, context, context);
    }

    private static void injectFromContext(Class type, Object instance, Context context) {
        InjectionContext injector = ServiceLocator.get(context);
        // The cast holds only because inject() passes this service.
        injectMembers((PeriodicWorkAlarmService) instance, WakeLockManager.getInstance(injector),
                ErrorReporterFactory.getInstance(injector), AlarmScheduler.getInstance(injector),
                PeriodicWorkSettings.getInstance(injector));
    }
}
