/*
 * Job service run by the scheduled token job. startWork starts an asynchronous token fetch through
 * TokenUpdateScheduler and returns true while the fetch is still in flight. TokenJobCallback later
 * ends the job with jobFinished and decides whether to run it again.
 */
package com.facebook.oxygen.appmanager.installer.tritium.token.update;

import android.annotation.TargetApi;
import android.app.job.JobParameters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenRequestFactory;
import com.facebook.oxygen.common.service.OxpJobService;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * This class checks and updates the Tritium eligibility token.
 */
@TargetApi(21)
public class TritiumTokenJobService extends OxpJobService {
  /**
   * Package-private so TokenJobCallback can check shouldRefresh after a successful fetch.
   */
  final Provider<TokenRequestFactory> tokenRequestFactory;
  private final Provider<TokenUpdateScheduler> scheduler;
  private final Provider<ListeningExecutorService> executor;

  public TritiumTokenJobService() {
    scheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.TOKEN_UPDATE_SCHEDULER, this);
    tokenRequestFactory = InjectorRegistry.getProvider(BindingIds.BindingKeys.TOKEN_REQUEST_FACTORY);
    executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public boolean startWork(JobParameters params) {
    // The callback runs on the background executor, and jobFinished is called there on both
    // success and failure.
    Futures.addCallback(scheduler.get().fetchToken(),
        new TokenJobCallback(this, params),
        executor.get());
    return true;
  }

  @Override
  public boolean stopWork(JobParameters params) {
    return false;
  }
}
