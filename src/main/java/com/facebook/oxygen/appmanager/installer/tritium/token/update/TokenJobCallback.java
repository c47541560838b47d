/*
 * Ends a TritiumTokenJobService job once its token fetch completes and tells the job scheduler
 * whether to run it again.
 */
package com.facebook.oxygen.appmanager.installer.tritium.token.update;

import android.app.job.JobParameters;

import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.google.common.util.concurrent.FutureCallback;

class TokenJobCallback implements FutureCallback<EligibilityToken> {

  final TritiumTokenJobService service;
  final JobParameters parameters;

  TokenJobCallback(TritiumTokenJobService service, JobParameters parameters) {
    this.service = service;
    this.parameters = parameters;
  }

  @Override
  public void onSuccess(EligibilityToken eligibilityToken) {
    // On success, a reschedule is requested only if shouldRefresh still holds, for example when
    // the stored token is still marked ineligible.
    service.jobFinished(parameters,
        service.tokenRequestFactory.get().shouldRefresh());
  }

  @Override
  public void onFailure(Throwable throwable) {
    // Retry anyway, we'll double check the token validity anyway
    service.jobFinished(parameters, true);
  }
}
