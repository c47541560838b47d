/*
 * Runs package intents on a job queue and passes each one to the manifest package listener
 * dispatcher. The receiver calls enqueueIntent, which queues the intent unchanged. The base worker
 * later calls handleWork, which resolves the dispatcher through its provider and calls dispatch.
 * createInstance builds the worker inside an injector scope so the Context can be read from that
 * scope, and the nested WorkerInfo wraps a provider of this worker under the same id string.
 */
package com.facebook.oxygen.common.packages.event.manifest;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

/**
 * Job worker that receives the intents from {@link ManifestPackageEventReceiver} and hands them to
 * {@link ManifestPackageListenerDispatcher}.
 */
public class ManifestPackageEventWorker extends JobWorker {
  private final Provider<ManifestPackageListenerDispatcher> dispatcher;
  private InjectionContext injectionContext;

  public static final Provider createProvider(InjectionContext injector) {
    return InjectorRegistry.getProvider(
        ManifestPackageModule.ManifestPackageIds.eventWorkerId, injector, null);
  }

  public static final ManifestPackageEventWorker createInstance(InjectionContext injector, Object unused) {
    try {
      // The scope is entered before the constructor runs because getContextFromScope reads from
      // it; the finally block exits it even when construction throws.
      InjectorRegistry.enterScope(injector);
      return new ManifestPackageEventWorker(injector, ContextProviders.getContextFromScope(injector));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ManifestPackageEventWorker(InjectionContext injector, Context context) {
    super(context);
    // The lookup runs before the injection context of this instance is assigned.
    this.dispatcher =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.MANIFEST_PACKAGE_LISTENER_DISPATCHER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  public void enqueueIntent(Intent packageIntent) {
    // The intent is queued as received, with no check of its action, so all three package actions
    // reach handleWork alike.
    enqueue(packageIntent);
  }

  @Override
  protected void handleWork(Intent intent) {
    this.dispatcher.get().dispatch(intent);
  }

  @Override
  protected String getWorkerId() {
    return "preloads.common.packages.source.common.ManifestPackageEventWorker";
  }

  public static final class ManifestPackageEventWorkerProvider extends WorkerInfo {
    public static final ManifestPackageEventWorkerProvider createInstance(
        InjectionContext injector, Object unused) {
      return new ManifestPackageEventWorkerProvider(
          ManifestPackageEventWorker.createProvider(injector));
    }

    public ManifestPackageEventWorkerProvider(
        Provider<ManifestPackageEventWorker> workerProvider) {
      super(workerProvider);
    }

    @Override
    public String getWorkerId() {
      // Returns the same string as the worker's own getWorkerId.
      return "preloads.common.packages.source.common.ManifestPackageEventWorker";
    }
  }
}
