/*
 * Runs one full update cycle for the scheduler in a fixed order: managed apps, update check,
 * pending app sync, interval refresh, reports and the three config syncs, then stamps the sync
 * time. Only the update check's result is returned, and the scheduler's stage methods catch their
 * own failures, so one failing stage does not stop the later ones.
 */
package com.facebook.oxygen.appmanager.scheduler;

import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;

import java.util.concurrent.Callable;

class UpdateCycleCallable implements Callable<UpdateUseCase.UpdateResult> {
  final UpdateSchedulerUseCase scheduler;

  UpdateCycleCallable(UpdateSchedulerUseCase scheduler) {
    super();
    this.scheduler = scheduler;
  }

  @Override
  public UpdateUseCase.UpdateResult call() {
    UpdateUseCase.UpdateResult updateResult = runUpdateCycle();
    return updateResult;
  }

  /**
   * Runs each stage of the update cycle in order and returns the result of
   * the update check.
   */
  public UpdateUseCase.UpdateResult runUpdateCycle() {

    scheduler.fetchManagedApps();
    UpdateUseCase.UpdateResult updateResult = scheduler.checkForUpdates();
    scheduler.awaitPendingSync();
    scheduler.fetchUpdateInterval();
    scheduler.reportPeriodicStats();
    scheduler.syncGatekeeper();
    scheduler.syncQe();
    scheduler.syncZeroRating();
    scheduler.updateStore.get().recordLastSyncLifetime();
    return updateResult;
  }
}
