/*
 * Handles any of three broadcast actions by cancelling the alarms for all three actions aimed at
 * this same receiver. prepare fills the context and AlarmManager providers before handleIntent
 * uses them. buildPendingIntent rebuilds a pending intent that matches the one each alarm was set
 * with, which is what lets the cancel find it.
 */
package com.facebook.oxygen.appmanager.scheduler.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.collect.ImmutableSet;

/** Cancels the alarms that were set to target this receiver. */
public class SchedulerReceiver extends StaticBroadcastReceiver {

  private Provider<Context> contextProvider;
  private Provider<AlarmManager> alarmManagerProvider;

  @Override
  protected void prepare(Context context) {
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, context);
    alarmManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ALARM_MANAGER, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder actionsBuilder) {
    return actionsBuilder
        .addAction("check")
        .addAction("scheduleNext")
        .addAction("backupJobSchedulerCheck")
        .build();
  }

  @Override
  protected void handleIntent(final Intent intent) {
    // Each cancel needs a pending intent equal to the one the alarm holds: same target class, same
    // action and request code 0. Cancelling when no such alarm is set has no effect, so all three
    // calls run no matter which action arrived.
    alarmManagerProvider.get().cancel(buildPendingIntent("check"));
    alarmManagerProvider.get().cancel(buildPendingIntent("scheduleNext"));
    alarmManagerProvider.get().cancel(buildPendingIntent("backupJobSchedulerCheck"));
  }

  private PendingIntent buildPendingIntent(String action) {
    Intent broadcast = new Intent(contextProvider.get(), SchedulerReceiver.class);
    broadcast.setAction(action);
    // FLAG_UPDATE_CURRENT keeps an existing matching pending intent and only swaps in this
    // intent's extras, of which there are none here.
    return SecurePendingIntent.newBuilder()
        .setIntent(broadcast, contextProvider.get().getClassLoader())
        .internalScope()
        .getBroadcast(contextProvider.get(), 0, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
