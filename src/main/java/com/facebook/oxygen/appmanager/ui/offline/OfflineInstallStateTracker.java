/*
 * Tells UI code whether an offline install job is scheduled, and lets it schedule or cancel one.
 * The answer is cached in jobScheduledCache. Scheduling and canceling set the cache at once,
 * without waiting for the async work, and checkJobScheduled refreshes it from
 * OfflineInstallJobScheduler on a background executor through CacheResultCallback. A separate
 * pending flag changes only when callers set or clear it.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJob;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

public class OfflineInstallStateTracker {
  private final Provider<FluentCallbacks> dataLoader;
  private final Provider<ListeningExecutorService> listeningExecutor;
  private final Provider<OfflineInstallJobScheduler> scheduler;
  /**
   * Written by CacheResultCallback and by the schedule and cancel methods; read through
   * isCachedScheduled.
   */
  boolean jobScheduledCache;
  private InjectionContext injectionContext;

  public static final OfflineInstallStateTracker getInstance(InjectionContext injector, Object obj) {
    try {
      InjectorRegistry.enterScope(injector);
      return new OfflineInstallStateTracker(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public OfflineInstallStateTracker(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.dataLoader = InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this.injectionContext);
    this.listeningExecutor = InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this.injectionContext);
    this.scheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.OFFLINE_INSTALL_JOB_SCHEDULER_ID, this.injectionContext);
  }

  private boolean pending;

  /**
   * Returns before the check finishes. ScheduledCheckCallable runs on the background executor, and
   * CacheResultCallback then caches a non-null result and runs callback; on failure it runs
   * callback with the cache unchanged.
   */
  public void checkJobScheduled(
          String packageName,
          androidx.lifecycle.LifecycleOwner lifecycleOwner,
          Runnable callback
  ) {
    ListenableFuture<Boolean> dataLoadFuture = listeningExecutor.get()
            .submit(new ScheduledCheckCallable(this, packageName));
    CacheResultCallback cacheResultCallback =
            new CacheResultCallback(this, callback);

    dataLoader.get()
            .forFuture(dataLoadFuture)
            .withName("cache_is_job_scheduled")
            .withOwner(lifecycleOwner)
            .onUiThread()
            .cancelOnDestroy()
            .addCallback(cacheResultCallback);
  }

  public void markPending() {
    this.pending = true;
  }

  /**
   * True only while marked pending and the cache does not yet report a scheduled job. For example,
   * pending with a cached true gives false.
   */
  public boolean hasPendingWork() {
    return this.pending && !isCachedScheduled();
  }

  public boolean isMarkedPending() {
    return pending;
  }

  public void clearPending() {
    this.pending = false;
  }

  final boolean isInstallScheduled(String packageName) {
    return scheduler.get().hasPendingInstall(packageName);
  }

  public synchronized boolean isCachedScheduled() {
    return jobScheduledCache;
  }

  /**
   * The cache turns true before the async schedule runs. Each job starts with 3 attempts, spent as
   * described in processQueue.
   */
  public void scheduleOfflineInstall(FlowParams flowParams, boolean allowMobile) {
    jobScheduledCache = true;
    scheduler.get().scheduleInstallAsync(new InstallJob(
            flowParams.getPackageName(),
            flowParams.getPackageLabel(),
            flowParams.getUuid(),
            allowMobile,
            /* retryCount = */ 3));
  }

  public void cancelOfflineInstall(String packageName, String cancelReason) {
    scheduler.get().cancelInstallAsync(packageName, cancelReason);
    // The cache turns false at once, before the queued cancel has run.
    jobScheduledCache = false;
  }
}
