/*
 * Runs the self update notification on a job queue. The receiver calls enqueueEvent, which queues
 * an empty Intent as a marker. handleWork ignores that intent and has the update dispatcher notify
 * every listener, so each handled item triggers one full round of notifications. createInstance
 * builds the worker inside an injector scope to read the Context, and the nested WorkerInfo wraps
 * a provider of this worker under the same id string.
 */
package com.facebook.oxygen.common.packages.selfupdate;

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
 * Job worker that runs {@link MyPackageUpdatedDispatcher#notifyListeners()} for each queued self
 * update event.
 */
public class MyPackageReplacedWorker extends JobWorker {
  private final Provider<MyPackageUpdatedDispatcher> dispatcher;
  private InjectionContext injectionContext;

  public static final Provider createProvider(InjectionContext injector) {
    return InjectorRegistry.getProvider(SelfUpdateModule.SelfUpdateIds.workerId, injector, null);
  }

  public static final MyPackageReplacedWorker createInstance(InjectionContext injector, Object unused) {
    try {
      // The finally block exits the scope even when the constructor throws, so a failure does not
      // leave the scope entered.
      InjectorRegistry.enterScope(injector);
      return new MyPackageReplacedWorker(injector, ContextProviders.getContextFromScope(injector));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public MyPackageReplacedWorker(InjectionContext injector, Context context) {
    super(context);
    // The lookup runs before the injection context of this instance is assigned.
    this.dispatcher =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.MY_PACKAGE_UPDATED_DISPATCHER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  void enqueueEvent() {
    // The intent carries no action or extras; it only gives the queue an item to hand to
    // handleWork.
    this.enqueue(new Intent());
  }

  @Override
  protected void handleWork(Intent intent) {
    this.dispatcher.get().notifyListeners();
  }

  @Override
  protected String getWorkerId() {
    return "preloads.common.packages.source.selfupdate.MyPackageReplacedWorker";
  }

  public static class MyPackageReplacedWorkerProvider extends WorkerInfo {
    public static final MyPackageReplacedWorkerProvider createInstance(
        InjectionContext injector, Object unused) {
      return new MyPackageReplacedWorkerProvider(MyPackageReplacedWorker.createProvider(injector));
    }

    public MyPackageReplacedWorkerProvider(Provider<MyPackageReplacedWorker> workerProvider) {
      super(workerProvider);
    }

    @Override
    public String getWorkerId() {
      // Matches the string the worker itself returns from getWorkerId.
      return "preloads.common.packages.source.selfupdate.MyPackageReplacedWorker";
    }
  }
}
