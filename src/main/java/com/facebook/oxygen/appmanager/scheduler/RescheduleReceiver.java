/*
 * Receives the scheduleNext broadcast, for example from SchedulerBootstrapListener. It hands the
 * intent to RescheduleService as queued background work, so the scheduler change runs outside the
 * receiver callback.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.google.common.collect.ImmutableSet;

public class RescheduleReceiver extends StaticBroadcastReceiver {

  private Provider<Context> contextProvider;

  @Override
  protected void prepare(Context context) {
    // Lazy provider; the context is resolved only when handleIntent runs.
    contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder.addAction("scheduleNext").build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // Every enqueue passes the fixed SCHEDULER_QUEUE_JOB_ID; JobIntentService expects one job id
    // per service class.
    DebugLogger.debug("RescheduleReceiver", "onReceive(): %s", intent);
    // hand the work over to RescheduleService
    JobIntentService.enqueueWork(contextProvider.get(), RescheduleService.class,
        JobSchedulerId.SCHEDULER_QUEUE_JOB_ID.jobId(), intent);
  }
}
