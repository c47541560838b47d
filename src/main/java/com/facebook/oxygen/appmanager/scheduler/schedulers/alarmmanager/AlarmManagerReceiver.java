/*
 * Receives the "check" alarm broadcast and passes the intent on to AlarmManagerService as queued
 * background work, so the update check runs outside the broadcast's short window. prepare must run
 * before handleIntent, because enqueueWork uses the context provider that prepare sets.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.google.common.collect.ImmutableSet;

/** Receive broadcast when a check update alarm is fired. */
public class AlarmManagerReceiver extends StaticBroadcastReceiver {
  private static final String TAG = "AlarmManagerReceiver";

  private Provider<Context> contextProvider;

  @Override
  protected void prepare(Context context) {
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder actionsBuilder) {
    return actionsBuilder.addAction("check").build();
  }

  /** Delegates the AlarmManager events to a JobIntentService. */
  @Override
  protected void handleIntent(final Intent intent) {
    DebugLogger.debug(TAG, "onReceive(): %s", intent);
    // The same job id must be used for every enqueue to AlarmManagerService. The intent is
    // forwarded unchanged so the service can read its action.
    JobIntentService.enqueueWork(
        contextProvider.get(),
        AlarmManagerService.class,
        JobSchedulerId.SCHEDULER_ALARM_MANAGER_JOB_ID.jobId(),
        intent);
  }
}
