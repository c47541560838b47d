/*
 * Drives fetching of the Tritium eligibility token and keeps one JobScheduler job for later
 * attempts. refreshToken fetches right away and lets TokenUpdateRetryCallback schedule a later
 * job. That job runs TritiumTokenJobService, which calls fetchToken again. As a token listener,
 * onTokenUpdated cancels the pending job once the stored token no longer needs refreshing.
 */
package com.facebook.oxygen.appmanager.installer.tritium.token.update;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenListener;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenModule;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenRequestFactory;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenParams;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.TimeUnit;

/**
 * Handles scheduling and refreshing Tritium eligibility token.
 */
public class TokenUpdateScheduler implements EligibilityTokenListener {

  /**
   * Three hours: the delay before another attempt when a successful fetch still leaves the token
   * needing a refresh.
   */
  static final long REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);
  /**
   * Three minutes: the delay used after a failed fetch.
   */
  static final long FAILURE_RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(3);
  /**
   * Package-private so the callbacks in this package can call shouldRefresh.
   */
  final Provider<TokenRequestFactory> tokenRequestFactory;
  private final Provider<ReleaseProtocolClient> tokenFetcher;
  private final Provider<ListeningExecutorService> executor;
  private final Provider<JobScheduler> jobScheduler;
  private final Provider<JobSchedulerHelper> pendingJobChecker;
  private final Provider<Context> context;
  private InjectionContext scope;

  /**
   * Unlike the store and the request factory, no instance is cached here. Each call enters the
   * given scope, builds a new scheduler and leaves the scope in finally.
   */
  public static final TokenUpdateScheduler getInstance(
      InjectionContext fbAppType,
      Object withinIgnored) {
    try {
      InjectorRegistry.enterScope(fbAppType);
      return new TokenUpdateScheduler(fbAppType);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public TokenUpdateScheduler(InjectionContext fbAppType) {
    context = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.CONTEXT, scope);
    tokenRequestFactory = InjectorRegistry.getProvider(
      EligibilityTokenModule.EligibilityTokenModuleIds.ELIGIBILITY_KEY_3);
    tokenFetcher = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, scope);
    executor = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.BACKGROUND_EXECUTOR, scope);
    jobScheduler = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.JOB_SCHEDULER, scope);
    pendingJobChecker = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.JOB_SCHEDULER_HELPER, scope);
    scope = new InjectionContext(0, fbAppType);
  }

  public void refreshToken() {
    // The callback runs on the background executor. The future is not returned, so the caller
    // learns nothing of the outcome.
    Futures.addCallback(fetchToken(),
        new TokenUpdateRetryCallback(this),
        executor.get());
  }

  public ListenableFuture<EligibilityToken> fetchToken() {
    final TokenParams requestParams = tokenRequestFactory.get().createRequest();
    // A null from createRequest means the auth URL was unavailable. Returning a failed future
    // sends that case to the callbacks' onFailure instead of throwing.
    if (requestParams == null) {
      return Futures.immediateFailedFuture(
          new IllegalStateException("Can't get eligibility token request params."));
    }
    return tokenFetcher.get().fetchEligibilityTokenAsync(requestParams);
  }

  public void scheduleJob(long delayMs) {
    // Schedule background service for job
    if (isJobPending(JobSchedulerId.ELIGIBILITY_TOKEN_FETCH_JOB_ID.jobId())) {
      // A job that is already pending keeps its own delay and the new delayMs is ignored; for
      // example, a pending three-hour job is not shortened to three minutes.
      return;
    }
    // The job targets TritiumTokenJobService under the fixed job id that isJobPending and
    // onTokenUpdated also use.
    ComponentName componentName = new ComponentName(context.get(),
        TritiumTokenJobService.class);
    JobInfo.Builder builder = new JobInfo.Builder(
        JobSchedulerId.ELIGIBILITY_TOKEN_FETCH_JOB_ID.jobId(), componentName);
    // Schedule with an explicit minimum latency.
    builder.setMinimumLatency(delayMs);
    // Back off by the same delay in case of failure.
    builder.setBackoffCriteria(delayMs, 0 );
    // We always need network to do the token update.
    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    // Persisted jobs survive a device reboot.
    builder.setPersisted(true);
    jobScheduler.get().schedule(builder.build());
  }

  private boolean isJobPending(int jobId) {
    return pendingJobChecker.get().hasPendingJob(jobId);
  }

  @Override
  public void onTokenUpdated(EligibilityToken token) {
    final TokenRequestFactory factory = tokenRequestFactory.get();
    // Runs on the store's executor after each stored token. When the token is eligible and more
    // than ten minutes from expiry, the pending fetch job is cancelled. Otherwise the job is left
    // as it is and nothing new is scheduled here.
    if (!factory.shouldRefresh()) {
      jobScheduler.get()
          .cancel(JobSchedulerId.ELIGIBILITY_TOKEN_FETCH_JOB_ID.jobId());
    }
  }
}
