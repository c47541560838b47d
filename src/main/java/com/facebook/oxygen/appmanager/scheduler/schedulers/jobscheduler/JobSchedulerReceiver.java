/*
 * Receives the "backupJobSchedulerCheck" alarm broadcast set by JobSchedulerScheduler and passes
 * it on to JobSchedulerBackUpService as queued background work. prepare must set the context
 * provider before handleIntent enqueues anything.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler;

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

/** A {@link StaticBroadcastReceiver} that receives the backup job from AlarmManager. */
public class JobSchedulerReceiver extends StaticBroadcastReceiver {

  private static final String TAG = "JobSchedulerReceiver";
  private Provider<Context> contextProvider;

  @Override
  protected void prepare(Context context) {
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder actionsBuilder) {
    return actionsBuilder.addAction("backupJobSchedulerCheck").build();
  }

  /** Delegates the backup check events to a JobIntentService. */
  @Override
  protected void handleIntent(final Intent intent) {
    DebugLogger.debug(TAG, "onReceive(): %s", intent);
    // The job id stays fixed for every enqueue to JobSchedulerBackUpService. The intent is passed
    // through unchanged, although that service runs the same check whatever the action.
    JobIntentService.enqueueWork(
        contextProvider.get(),
        JobSchedulerBackUpService.class,
        JobSchedulerId.SCHEDULER_JOBSCHEDULER_BACKUP_JOB_ID.jobId(),
        intent);
  }
}
