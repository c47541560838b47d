/*
 * Static broadcast receiver that reacts to device boot and to this app's package being replaced by
 * starting SchedulerService with the "scheduleNext" action. prepare fills the two injected fields
 * through a service-locator lookup, and handleIntent dereferences both. A startService call that
 * finds no service is reported as an error instead of being thrown.
 */
package com.facebook.oxygen.appmanager.scheduler;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

public class BootstrapReceiver extends StaticBroadcastReceiver {
  @Inject
  Context appContext;
  @Inject
  ErrorLogger errorReporter;

  @Override
  protected void prepare(Context context) {
    // Resolves appContext and errorReporter from the ServiceLocator bound to this context. Without
    // this call both fields stay null and handleIntent fails on its first dereference.
    injectMembers(BootstrapReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    // Only these two system actions are declared: boot completion and replacement of this app's
    // own package.
    return intentFilterBuilder
        .addAction(Intent.ACTION_BOOT_COMPLETED)
        .addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    DebugLogger.info("BootstrapReceiver", "BootstrapReceiver.onReceive(): %s", intent);

    // Ask the scheduler service to schedule its next run.
    final Intent schedulerIntent = new Intent(appContext, SchedulerService.class);
    // This string must match the literal that SchedulerService.onHandleIntent compares against.
    // Any other action is ignored there.
    schedulerIntent.setAction("scheduleNext");
    // Android's startService returns null when no matching service component exists. That case is
    // logged under a fixed tag and the receiver returns normally.
    if (appContext.startService(schedulerIntent) == null) {
      errorReporter
          .reportError("BootstrapReceiver.NO_SERVICE", "No service found.");
    }
  }


  /**
   * Intents without an action are dropped silently and never reach handleIntent.
   */
  protected void dispatch(Intent intent) {
    if (intent.getAction() != null) {
      handleIntent(intent);
    }
  }

  /**
   * Package-visible setter. injectObject uses it to fill both fields, and other code in this
   * package can call it to supply its own instances.
   */
  void setDependencies(Context appContext, ErrorLogger errorReporter) {
    this.appContext = appContext;
    this.errorReporter = errorReporter;
  }

  private static <T extends InjectableComponent> void injectMembers(Class<T> type, T instance, Context context) {
    injectObject(type, instance, context);
  }

  private static void injectObject(Class type, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    // The cast holds because injectMembers is only called from prepare with this.
    BootstrapReceiver instance_ = (BootstrapReceiver) instance;
    instance_.setDependencies(injector.getInstance(Context.class), ErrorReportingModule.getErrorLogger(injector));
  }
}
