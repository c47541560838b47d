package com.facebook.oxygen.appmanager.scheduler;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.components.receiver.AbstractActionReceiver;
import com.facebook.oxygen.appmanager.common.components.receiver.IntentFilterBuilder;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.google.common.collect.ds;

import javax.inject.Inject;

/**
 * Asks SchedulerService to schedule its next run after a reboot or after this package is replaced.
 */
public class BootstrapReceiver extends AbstractActionReceiver {
  @Inject
  Context appContext;
  @Inject
  ErrorReporter errorReporter;

  @Override
  protected void injectDependencies(Context context) {
    injectMembers(BootstrapReceiver.class, this, context);
  }

  @Override
  protected ds<String> getActions(IntentFilterBuilder intentFilterBuilder) {
    return intentFilterBuilder
        .addAction(Intent.ACTION_BOOT_COMPLETED)
        .addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
        .build();
  }

  @Override
  protected void handleAction(Intent intent) {
    DebugLogger.info("BootstrapReceiver", "BootstrapReceiver.onReceive(): %s", intent);

    // Ask the scheduler service to schedule its next run.
    final Intent schedulerIntent = new Intent(appContext, SchedulerService.class);
    // This action string must match the one SchedulerService compares against, or the intent is
    // ignored there.
    schedulerIntent.setAction("scheduleNext");
    // startService returns null when no matching service exists, so a missing or disabled
    // SchedulerService is reported instead of going unnoticed.
    if (appContext.startService(schedulerIntent) == null) {
      errorReporter
          .report("BootstrapReceiver.NO_SERVICE", "No service found.");
    }
  }

  @Override
  protected void dispatch(Intent intent) {
    // Intents without an action are dropped here and never reach the base class dispatch.
    if (intent.getAction() != null) {
      super.dispatch(intent);
    }
  }

  void setDependencies(Context appContext, ErrorReporter errorReporter) {
    this.appContext = appContext;
    this.errorReporter = errorReporter;
  }

  private static <T extends InjectableComponent> void injectMembers(Class<T> type, T instance, Context context) {
    injectObject(type, instance, context);
  }

  private static void injectObject(Class type, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    BootstrapReceiver instance_ = (BootstrapReceiver) instance;
    // The passed Context only locates the injector; the stored appContext is the injector's
    // Context binding.
    instance_.setDependencies(injector.getInstance(Context.class), (ErrorReporter) ErrorReporterFactory.get(injector));
  }
}
