/*
 * Reacts to two lifecycle events for periodic work. After boot, and only when job-scheduler mode
 * is on, it asks the job scheduler to verify its jobs and, if verification fails, runs battery and
 * then connectivity jobs at once. After this app's package is updated, it queues a
 * package-replaced intent on both the alarm worker and the guard worker, then cancels the guard's
 * service pending intents. All collaborators are lazy providers, so nothing is resolved until an
 * event arrives.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.content.Intent;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.boot.BootListener;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;

public class PeriodicWorkBootstrapReceiver implements BootListener, MyPackageUpdatedListener {
  private static final String TAG = "PeriodicWorkBootstrapReceiver";
  private final Provider<PeriodicWorkSettings> settings;
  private final Provider<PeriodicWorkAlarmWorker> alarmWorker;
  private final Provider<PeriodicWorkGuardWorker> guardWorker;
  private final Provider<PeriodicWorkGuard> guard;
  private InjectionContext scope;

  /**
   * The scope is held only during construction and always released; obj is not used.
   */
  public static final PeriodicWorkBootstrapReceiver createInstance(InjectionContext injectionContext2, final Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new PeriodicWorkBootstrapReceiver(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PeriodicWorkBootstrapReceiver(final InjectionContext injectionContext2) {
    this.settings = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_SETTINGS_ID, this.scope);
    this.alarmWorker = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_ALARM_WORKER_ID, this.scope);
    this.guardWorker = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_GUARD_WORKER_ID, this.scope);
    this.guard = InjectorRegistry.getLazy(BindingKeys.PERIODIC_WORK_GUARD_ID, this.scope);
    this.scope = new InjectionContext(0, injectionContext2);
  }

  @Override
  public void onBootComplete() {
    DebugLogger.debug(TAG, "onBootComplete()");

    // In alarm mode the boot event does nothing here.
    if (!settings.get().useJobScheduler()) {
      return;
    }

    // Fetched from the injector at call time through this receiver's scope instead of being held
    // as a lazy field.
    PeriodicWorkJobScheduler periodicWorkJobScheduler = (PeriodicWorkJobScheduler) InjectorRegistry.getInstance(BindingKeys.PERIODIC_WORK_JOB_SCHEDULER_ID, this.scope);

    // A false result from verification triggers an immediate run of both types, BATTERY first and
    // CONNECTIVITY second.
    if (!periodicWorkJobScheduler.verifyScheduledJobs()) {
      periodicWorkJobScheduler.runJobsOfType(PeriodicWorkType.BATTERY);
      periodicWorkJobScheduler.runJobsOfType(PeriodicWorkType.CONNECTIVITY);
    }
  }

  @Override
  public void onMyPackageUpdated() {
    DebugLogger.debug(TAG, "onMyPackageUpdated()");

    // Both workers receive their intent whichever mode is active; the alarm worker itself drops it
    // when job scheduling is on.
    alarmWorker.get().dispatchWork(new Intent("com.facebook.oxygen.appmanager.periodicwork.ALARM_PACKAGE_REPLACED"));
    guardWorker.get().dispatchWork(new Intent("com.facebook.oxygen.appmanager.periodicwork.GUARD_PACKAGE_REPLACED"));
    this.guard.get().cancelAllAlarms();
  }
}
