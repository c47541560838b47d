/*
 * Processes queued scheduleNext intents from RescheduleReceiver. It blocks until app
 * initialization has finished, then has SchedulerManager call reschedule(false) on the current
 * scheduler.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.service.OxpJobIntentService;
import com.facebook.oxygen.common.init.InitGate;

public class RescheduleService extends OxpJobIntentService {

  private final Provider<InitGate> schedulerCleaner;
  private final Provider<SchedulerManager> schedulerManager;

  public RescheduleService() {
    // Both dependencies are lazy, so neither is resolved until processWork first runs.
    schedulerCleaner = InjectorRegistry.getLazy(BindingIds.BindingKeys.INIT_GATE, this);
    schedulerManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_MANAGER, this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void processWork(Intent intent) {
    // Before doing anything else, wait until initialization has completed.
    schedulerCleaner.get().awaitInitialized();

    DebugLogger.debug("RescheduleService", "onHandleWork(): %s", intent);
    final String action = intent.getAction();
    // Putting the literal first makes equals tolerate a null action; every action other than
    // scheduleNext is ignored.
    if ("scheduleNext".equals(action)) {
      schedulerManager.get().stopScheduling();
    }
  }
}
