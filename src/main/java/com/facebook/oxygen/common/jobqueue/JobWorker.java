package com.facebook.oxygen.common.jobqueue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/**
 * Base class for components that handle work dispatched by {@link JobQueueManager}.
 */
public abstract class JobWorker {

  private Provider<JobQueueManager> jobQueueManager;

  /**
   * Only the provider is looked up here. The manager itself is fetched when work is enqueued.
   */
  public JobWorker(Context appContext) {    
    jobQueueManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_QUEUE_MANAGER, appContext);
  }

  /**
   * Must match the id of the WorkerInfo that provides this worker. A mismatch is logged at
   * dispatch.
   */
  protected abstract String getWorkerId();

  protected abstract void handleWork(Intent workIntent);

  /**
   * Call-back to enqueue internal work.
   */
  protected final void enqueue(Intent workIntent) {
    // Create and enqueue the job.
    jobQueueManager.get().enqueueWork2(getWorkerId(), workIntent);
  }

  /**
   * When fired, the pending intent is checked by JobQueueReceiver and dispatched back to this
   * worker's handleWork. flags become the PendingIntent flags.
   */
  protected final PendingIntent createPendingIntent(
      Intent workIntent,
      int flags) {
    // Create the pending work for this worker.
    return jobQueueManager.get().createPendingWork2(
        getWorkerId(),
        workIntent,
        flags);
  }
}
