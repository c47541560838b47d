package com.facebook.oxygen.appmanager.scheduler.schedulers;

import android.annotation.SuppressLint;

import com.google.common.util.concurrent.ListenableFuture;

@SuppressLint("CheckSerializableClass")
public interface UpdateUseCase {
  /**
   * Outcome of one check. JobSchedulerCallback asks JobScheduler to retry only on FAILURE or a
   * null result.
   */
  public static enum UpdateResult {
    SUCCESS,
    SKIPPED,
    FAILURE,
  }

  /**
   * Check for updates.
   *
   * @return a future that returns the result of the check, successful or not.
   */
  public ListenableFuture<UpdateResult> checkForUpdate(boolean ignoreSystemHealth);

  /**
   * Stop updates.
   */
  public void stopUpdates();

  /**
   * Cancel update tasks.
   */
  public void cancelUpdates();
}
