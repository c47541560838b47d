/*
 * Background worker for the backup alarm broadcast relayed by JobSchedulerReceiver. It waits for
 * app initialization, then runs an update check through JobSchedulerScheduler.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler;

import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.service.OxpJobIntentService;

/** An {@link OxpJobIntentService} to perform auto update in the background as a back up. */
public class JobSchedulerBackUpService extends OxpJobIntentService {
  private static final Class<?> TAG = JobSchedulerBackUpService.class;
  private Provider<InitGate> appLifecycle;
  private Provider<JobSchedulerScheduler> backupScheduler;

  @Override
  public void onCreate() {
    super.onCreate();

    // Both providers are set here, so processWork depends on onCreate having run first.
    appLifecycle = InjectorRegistry.getProvider(BindingIds.BindingKeys.initGate, this);
    backupScheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER_SCHEDULER_ID, this);
  }

  @Override
  protected void processWork(final Intent intent) {
    appLifecycle.get().awaitInitialized();
    DebugLogger.debug(TAG, "onHandleWork(): %s", intent);
    // reschedule(true) runs the check and also moves the backup alarm three days ahead, so the
    // backup keeps recurring each time this path fires.
    backupScheduler.get().reschedule(true);
  }
}
