/*
 * Background worker for the "check" work queued by AlarmManagerReceiver. Once app initialization
 * finishes, it starts another AlarmManager update check, which sets the following alarm when it
 * completes.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager;

import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.service.OxpJobIntentService;

/** An {@link OxpJobIntentService} that handles all alarmManager events in the background. */
public class AlarmManagerService extends OxpJobIntentService {
  private static final String TAG = "AlarmManagerService";

  private final Provider<InitGate> appLifecycle =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.initGate, this);
  private final Provider<AlarmManagerScheduler> alarmScheduler =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ALARM_MANAGER_SCHEDULER_ID, this);

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void processWork(final Intent intent) {
    // Blocks this worker thread until the init gate reports initialized, so no check runs before
    // then.
    appLifecycle.get().awaitInitialized();
    DebugLogger.debug(TAG, "onHandleWorkInner(): %s", intent);

    // Any other action is ignored. The false passed here goes through to checkForUpdate, and when
    // the check ends, scheduleNext sets the next alarm.
    if ("check".equals(intent.getAction())) {
      alarmScheduler.get().reschedule(false);
    }
  }
}
