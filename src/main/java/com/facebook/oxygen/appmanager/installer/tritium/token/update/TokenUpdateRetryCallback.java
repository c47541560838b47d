/*
 * Follows up a refreshToken fetch. On success, it schedules a job after REFRESH_INTERVAL_MS (three
 * hours) only while shouldRefresh still holds. On failure, it schedules one after
 * FAILURE_RETRY_DELAY_MS (three minutes).
 */
package com.facebook.oxygen.appmanager.installer.tritium.token.update;

import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.google.common.util.concurrent.FutureCallback;

class TokenUpdateRetryCallback implements FutureCallback<EligibilityToken> {

  final TokenUpdateScheduler scheduler;

  TokenUpdateRetryCallback(TokenUpdateScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void onSuccess(EligibilityToken token) {
    if (scheduler.tokenRequestFactory.get().shouldRefresh()) {
      // The token still needs a refresh, so schedule a job to fetch it again later.
      scheduler.scheduleJob(TokenUpdateScheduler.REFRESH_INTERVAL_MS);
    }
  }

  @Override
  public void onFailure(Throwable throwable) {
    // scheduleJob does nothing when a job with the same id is already pending.
    scheduler.scheduleJob(TokenUpdateScheduler.FAILURE_RETRY_DELAY_MS);
  }
}
