/*
 * Job worker that separates receiving package broadcasts from dispatching them. The receiver
 * queues intents through enqueueIntent, and handleWork later passes each queued intent to
 * RegisteredPackageListenerDispatcher. The nested WorkerInfo subclass wraps a provider of this
 * worker and reports the same id.
 */
package com.facebook.oxygen.common.packages.event.registered;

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
 * Queues package event intents and hands them to the {@link RegisteredPackageListenerDispatcher}
 * when the queued work is handled.
 */
public class RegisteredPackageEventWorker extends JobWorker {

  /**
   * Shared by getWorkerId here and in the WorkerInfo subclass, so both report the same worker id.
   */
  private static final String WORKER_ID =
      "preloads.common.packages.source.common.RegisteredPackageEventWorker";
  private final Provider<RegisteredPackageListenerDispatcher> listenerDispatcher;
  private InjectionContext injectionContext;

  public static final class RegisteredPackageEventWorkerProvider extends WorkerInfo {

    /**
     * Looks up the worker provider under WORKER_KEY and wraps it, rather than creating a worker
     * directly.
     */
    public static final RegisteredPackageEventWorkerProvider getInstance(
        final InjectionContext injector, final Object unused) {
      return new RegisteredPackageEventWorkerProvider(
          RegisteredPackageEventWorker.getWorkerProvider(injector));
    }

    public RegisteredPackageEventWorkerProvider(
        final Provider<RegisteredPackageEventWorker> workerLike) {
      super(workerLike);
    }

    @Override
    public String getWorkerId() {
      return WORKER_ID;
    }
  }

  public static final Provider getWorkerProvider(final InjectionContext injector) {
    return InjectorRegistry.getProvider(
        RegisteredPackageEventModule.RegisteredPackageEventIds.WORKER_KEY, injector, null);
  }

  /**
   * Each call builds a new worker bound to the application context, inside an entered injector
   * scope that is exited in finally.
   */
  public static final RegisteredPackageEventWorker getInstance(
      final InjectionContext injector, final Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RegisteredPackageEventWorker(
          injector, ContextProviders.getApplicationContext(injector));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RegisteredPackageEventWorker(InjectionContext injector, Context context) {
    super(context);
    this.listenerDispatcher =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.registeredPackageListenerDispatcher, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  public void enqueueIntent(final Intent intent) {
    enqueue(intent);
  }

  @Override
  protected void handleWork(final Intent intent) {
    // The dispatcher is fetched from its provider for each handled intent, and the whole intent is
    // passed on unchanged.
    listenerDispatcher.get().dispatch(intent);
  }

  @Override
  protected String getWorkerId() {
    return WORKER_ID;
  }
}
