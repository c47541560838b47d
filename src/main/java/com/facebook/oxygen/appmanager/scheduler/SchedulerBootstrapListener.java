/*
 * Triggers a scheduler refresh after a device boot or after this app's own package is updated.
 * Both callbacks send an explicit scheduleNext broadcast to RescheduleReceiver, which queues it
 * for RescheduleService. Only the context binding is needed, and it is fetched lazily when a
 * broadcast is sent.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.boot.BootListener;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;

public class SchedulerBootstrapListener implements BootListener, MyPackageUpdatedListener {

  private final Provider<Context> contextProvider;
  private InjectionContext injectionContext;

  public static final SchedulerBootstrapListener create(InjectionContext injector, Object unused) {
    // The constructor runs inside the injector's scope, and exitScope in finally leaves the scope
    // even if construction throws.
    try {
      InjectorRegistry.enterScope(injector);
      return new SchedulerBootstrapListener(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SchedulerBootstrapListener(InjectionContext injector) {
    contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onMyPackageUpdated() {
    DebugLogger.debug("SchedulerBootstrapListener", "onMyPackageUpdated()");
    sendScheduleNext();
  }

  @Override
  public void onBootComplete() {
    DebugLogger.debug("SchedulerBootstrapListener", "onBootComplete()");
    sendScheduleNext();
  }

  private void sendScheduleNext() {
    DebugLogger.debug("SchedulerBootstrapListener", "onScheduleNext()");

    // An explicit component intent, so only RescheduleReceiver gets it; the action matches the
    // only one that receiver declares.
    Intent intent = new Intent(contextProvider.get(), RescheduleReceiver.class);
    intent.setAction("scheduleNext");
    contextProvider.get().sendBroadcast(intent);
  }
}
