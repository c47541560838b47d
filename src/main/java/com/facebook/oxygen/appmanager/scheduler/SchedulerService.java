/*
 * Intent service that first waits on the InitGate and then maps the "check" action to
 * SchedulerManager.startScheduling and "scheduleNext" to stopScheduling. Any other action,
 * including none, does nothing. Both dependencies are fetched from the service locator in
 * onCreate, and onHandleIntent relies on them being set.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.common.init.InitGate;

import javax.inject.Inject;

public class SchedulerService extends BaseIntentService {
  private static final Class<?> logTag = SchedulerService.class;
  @Inject
  InitGate lifecycleManager;
  @Inject
  SchedulerManager scheduleHandler;

  public SchedulerService() {
    super("SchedulerService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The service itself is the Context used to find the locator. injectMembers therefore passes
    // the same object as both instance and context.
    injectMembers(SchedulerService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // This runs before the action is inspected, so every intent, including an unrecognised one,
    // waits on the gate.
    lifecycleManager.awaitInitialized();
    DebugLogger.debug(logTag, "onHandleIntent(): %s", intent);
    // Calling equals on the literal means a null action matches neither branch instead of
    // throwing.
    if ("check".equals(intent.getAction())) {
      scheduleHandler.startScheduling();
    } else if ("scheduleNext".equals(intent.getAction())) {
      scheduleHandler.stopScheduling();
    }
  }

  void setDependencies(InitGate lifecycleManager, SchedulerManager scheduleHandler) {
    this.lifecycleManager = lifecycleManager;
    this.scheduleHandler = scheduleHandler;
  }

  private static <T extends Context> void injectMembers(Class<T> type, T instance) {
    injectObject(type, instance, instance);
  }

  private static void injectObject(Class type, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    SchedulerService instance_ = (SchedulerService) instance;
    instance_.setDependencies(InitGate.getInstance(injector, null), injector.getInstance(BindingIds.BindingKeys.SCHEDULER_MANAGER));
  }
}
