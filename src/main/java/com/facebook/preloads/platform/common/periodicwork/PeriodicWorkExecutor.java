/*
 * Keeps one repeating alarm for each of the battery and connectivity work types, but only while
 * that type's queue has work. Every entry point goes through schedule, which compares "queue has
 * work" with "alarm exists" and arms or cancels to make them agree. When an alarm fires, the
 * executor runs that type's queue, or drops the alarm if the queue is now empty. The first trigger
 * time of each arming is kept in shared preferences for getJobInfos.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.content.SharedPreferences;
import android.os.CancellationSignal;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.time.RealtimeSinceBootClock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The AlarmManager path of periodic work: one repeating alarm per work type while it has tasks.
 * Each alarm runs the type's tasks through {@link PeriodicWorkAlarmWorker}.
 */
public class PeriodicWorkExecutor implements PeriodicWorkScheduler {
    private static final String TAG = "PeriodicWorkExecutor";
    /**
     * The two actions tell the alarms apart, since both go to the same receiver class.
     */
    static final String BATTERY_ACTION = "com.facebook.oxygen.appmanager.periodicwork.ALARM_BATTERY_CALLBACK";
    static final String CONNECTIVITY_ACTION = "com.facebook.oxygen.appmanager.periodicwork.ALARM_CONNECTIVITY_CALLBACK";

    private final Provider<PeriodicWorkAlarmScheduler> alarmScheduler;
    private final Provider<PeriodicWorkQueuesManager> queues;
    private final Provider<RealtimeSinceBootClock> clock;
    private final Provider<SharedPreferences> preferences;

    public static final PeriodicWorkExecutor createInstance(InjectionContext injector, Object obj) {
        return new PeriodicWorkExecutor(
                InjectorRegistry.getProvider(BindingKeys.PERIODIC_WORK_ALARM_SCHEDULER_ID, injector),
                InjectorRegistry.getProvider(BindingKeys.PERIODIC_WORK_QUEUES_MANAGER, injector),
                InjectorRegistry.getProvider(BindingKeys.REALTIME_SINCE_BOOT_CLOCK, injector),
                InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, injector));
    }

    public static final javax.inject.Provider<PeriodicWorkExecutor> getProvider(InjectionContext injector) {
        return InjectorRegistry.getProvider(BindingKeys.PERIODIC_WORK_EXECUTOR_ID, injector);
    }

    PeriodicWorkExecutor(Provider<PeriodicWorkAlarmScheduler> alarmScheduler,
            Provider<PeriodicWorkQueuesManager> queues, Provider<RealtimeSinceBootClock> clock,
            Provider<SharedPreferences> preferences) {
        this.alarmScheduler = alarmScheduler;
        this.queues = queues;
        this.clock = clock;
        this.preferences = preferences;
    }

    /** Delay from scheduling to the first alarm; 15 minutes unless set in the dev settings. */
    public long getAlarmTriggerAt() {
        return preferences.get().getLong("/oxygen/app_manager/periodicwork/alarm_trigger_at", 900000L);
    }

    /** Period of the alarm; a day unless set in the dev settings. */
    public long getAlarmInterval() {
        return preferences.get().getLong("/oxygen/app_manager/periodicwork/alarm_interval", 86400000L);
    }

    @Override
    public void runAll() {
        DebugLogger.debug(TAG, "runAll()");
        schedule(PeriodicWorkType.BATTERY);
        schedule(PeriodicWorkType.CONNECTIVITY);
    }

    /** Re-arms the type's alarm from now, or drops it when the type has no tasks. */
    @Override
    public void runJobsOfType(PeriodicWorkType type) {
        // The cancel must come first; schedule only arms when no alarm exists, so without it the
        // old timer would be kept.
        alarmScheduler.get().cancelAlarm(actionOf(type), PeriodicWorkAlarmReceiver.class);
        schedule(type);
    }

    @Override
    public List<TimerInfo> getJobInfos(PeriodicWorkType type) {
        List<TimerInfo> infos = new ArrayList<>();
        boolean scheduled = alarmScheduler.get().isAlarmScheduled(actionOf(type), PeriodicWorkAlarmReceiver.class);
        // The name is, for example, "battery_alarm", and the time is the trigger written when the
        // alarm was last armed, or 0 when no alarm exists.
        infos.add(new TimerInfo(type.name().toLowerCase() + "_alarm", scheduled,
                scheduled ? preferences.get().getLong(scheduledKey(type), 0) : 0));
        return infos;
    }

    /**
     * With work, the battery queue runs with a fresh signal that nothing here cancels. Without
     * work, schedule finds the alarm still set and cancels it.
     */
    public void onBatteryAlarm() {
        if (queues.get().hasBatteryWork()) {
            queues.get().executeBatteryBound(new CancellationSignal());
        } else {
            schedule(PeriodicWorkType.BATTERY);
        }
    }

    public void onConnectivityAlarm() {
        if (queues.get().hasConnectivityWork()) {
            queues.get().executeConnectivityBound(new CancellationSignal());
        } else {
            schedule(PeriodicWorkType.CONNECTIVITY);
        }
    }

    public void cancelAlarms() {
        alarmScheduler.get().cancelAlarm(BATTERY_ACTION, PeriodicWorkAlarmReceiver.class);
        alarmScheduler.get().cancelAlarm(CONNECTIVITY_ACTION, PeriodicWorkAlarmReceiver.class);
    }

    /**
     * There are four cases: work with no alarm arms one; an alarm with no work cancels it; the
     * other two leave things as they are.
     */
    private void schedule(PeriodicWorkType type) {
        String action = actionOf(type);
        boolean scheduled = alarmScheduler.get().isAlarmScheduled(action, PeriodicWorkAlarmReceiver.class);
        boolean hasWork = type == PeriodicWorkType.BATTERY ? queues.get().hasBatteryWork() : queues.get().hasConnectivityWork();
        DebugLogger.debug(TAG, "schedule() type=%s isScheduled:%s, hasWork:%s", type, scheduled, hasWork);
        if (hasWork && !scheduled) {
            // For example, now = 1000000 ms plus the default 900000 ms gives a first trigger at
            // 1900000, repeating every 86400000 ms.
            long triggerAt = clock.get().now() + getAlarmTriggerAt();
            alarmScheduler.get().scheduleAlarm(triggerAt, getAlarmInterval(), action, PeriodicWorkAlarmReceiver.class);
            // apply writes asynchronously; getJobInfos reads this value only while the alarm
            // exists.
            preferences.get().edit().putLong(scheduledKey(type), triggerAt).apply();
        } else if (!hasWork && scheduled) {
            alarmScheduler.get().cancelAlarm(action, PeriodicWorkAlarmReceiver.class);
        }
    }

    private static String actionOf(PeriodicWorkType type) {
        // Any type other than BATTERY maps to the connectivity action.
        return type == PeriodicWorkType.BATTERY ? BATTERY_ACTION : CONNECTIVITY_ACTION;
    }

    private static String scheduledKey(PeriodicWorkType type) {
        // For example, BATTERY gives "/oxygen/app_manager/periodicwork/alarm_battery_trigger".
        return "/oxygen/app_manager/periodicwork/alarm_" + type.name().toLowerCase() + "_trigger";
    }
}
