package com.facebook.oxygen.appmanager.update.core;

import android.content.Intent;

/**
 * An interface you can implement to listen to intent queue events from the {@link UpdateService}
 */
public interface UpdateServiceListener {
  /**
   * Called when a request from {@link UpdateService} completes successfully.
   *
   * @param intent The original request that has completed and been successfully handled
   */
  void onRequestComplete(Intent intent);

  /**
   * Called when a request from {@link UpdateService} begins.
   *
   * @param intent The original request that has begun and is about to be handled
   */
  void onRequestStarted(Intent intent);

  /**
   * Called when a request from {@link UpdateService} failed.
   *
   * @param intent The original request that has had an error and hasn't been handled
   * @param throwable The cause of the error.
   */
  void onRequestFailed(Intent intent, Throwable throwable);
}
