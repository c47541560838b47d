/*
 * Wraps AlarmManager so that callers name an alarm only by an action string and a receiver class.
 * Schedule, check and cancel each rebuild the same broadcast PendingIntent for that pair. Because
 * they rebuild it, they match the same alarm.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

/**
 * Repeating alarms on the realtime-since-boot clock, each one a broadcast of its action to the
 * given receiver. An alarm is known by action and receiver.
 */
public class PeriodicWorkAlarmScheduler {
    private final Context context;

    public static final PeriodicWorkAlarmScheduler createInstance(InjectionContext injector, Object obj) {
        return new PeriodicWorkAlarmScheduler(ContextProviders.getApplicationContext(injector));
    }

    public PeriodicWorkAlarmScheduler(Context context) {
        this.context = context;
    }

    public void scheduleAlarm(long triggerAtMillis, long intervalMillis, String action,
            Class<? extends BroadcastReceiver> receiver) {
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent, and AlarmManager replaces an
        // alarm set with an equal PendingIntent, so scheduling again moves the alarm rather than
        // adding a second one.
        PendingIntent intent = pendingIntent(action, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
        // triggerAtMillis is on the elapsed-realtime clock, not wall time, and the system may
        // shift inexact repeats.
        alarmManager().setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, intervalMillis, intent);
    }

    public boolean isAlarmScheduled(String action, Class<? extends BroadcastReceiver> receiver) {
        // FLAG_NO_CREATE returns null instead of creating an intent, so this reports whether a
        // matching PendingIntent exists.
        return pendingIntent(action, receiver, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void cancelAlarm(String action, Class<? extends BroadcastReceiver> receiver) {
        PendingIntent intent = pendingIntent(action, receiver, PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            alarmManager().cancel(intent);
            // Cancelling the PendingIntent itself lets a later FLAG_NO_CREATE lookup return null,
            // so isAlarmScheduled turns false.
            intent.cancel();
        }
    }

    private PendingIntent pendingIntent(String action, Class<? extends BroadcastReceiver> receiver, int flags) {
        Intent intent = new Intent(action).setClass(context, receiver);
        // Request code 0 and an intent matched by action and component make the action and
        // receiver pair the whole identity of the alarm.
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
