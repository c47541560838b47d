/*
 * Reacts to boot completion and package replacement by starting the periodic work intent services,
 * each with the action string it dispatches on. prepare injects the Context and error logger that
 * handleIntent and startServiceWithAction use. declareActions limits the receiver to those two
 * broadcasts. A boot starts all three services, while a package replacement starts only the alarm
 * and guard services.
 */
package com.facebook.oxygen.appmanager.periodicwork;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

/**
 * Starts the periodic work services when the device has booted (BOOT_COMPLETED) and when the
 * package has been replaced (MY_PACKAGE_REPLACED).
 */
public class PeriodicWorkBootstrapReceiver extends StaticBroadcastReceiver {

  @Inject ErrorLogger errorReporter;
  @Inject
  Context context;

  static void injectMembers(PeriodicWorkBootstrapReceiver receiver, Context context,
      ErrorLogger errorReporter) {
    receiver.context = context;
    receiver.errorReporter = errorReporter;
  }

  @Override
  protected void prepare(Context context) {
    inject(PeriodicWorkBootstrapReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder
        .addAction(Intent.ACTION_BOOT_COMPLETED)
        .addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    DebugLogger.debug("PeriodicWorkBootstrapReceiver", "onReceive(): %s", intent);
    String action = intent.getAction();
    // A boot starts the JobScheduler, alarm and guard services. Alarm and guard rescheduling also
    // runs when the package is replaced.
    switch (action) {
      case Intent.ACTION_BOOT_COMPLETED:
        // Only a boot starts the JobScheduler service. This action string must match the one
        // PeriodicWorkJobSchedulerService checks, or that service reports an unknown action.
        startServiceWithAction(PeriodicWorkJobSchedulerService.class,
            "com.facebook.oxygen.appmanager.periodicwork.JOBSCHEDULER_PACKAGE_REPLACED");
        // On both boot and replacement, the alarm and guard services receive the same
        // package-replaced actions, so they treat the two events alike.
        startServiceWithAction(PeriodicWorkAlarmService.class,
            "com.facebook.oxygen.appmanager.periodicwork.ALARM_PACKAGE_REPLACED");
        startServiceWithAction(PeriodicWorkGuardService.class,
            "com.facebook.oxygen.appmanager.periodicwork.GUARD_PACKAGE_REPLACED");
        break;
      case Intent.ACTION_MY_PACKAGE_REPLACED:
        startServiceWithAction(PeriodicWorkAlarmService.class,
            "com.facebook.oxygen.appmanager.periodicwork.ALARM_PACKAGE_REPLACED");
        startServiceWithAction(PeriodicWorkGuardService.class,
            "com.facebook.oxygen.appmanager.periodicwork.GUARD_PACKAGE_REPLACED");
        break;
      default:
        // An unexpected action is reported and logged, and no service is started.
        errorReporter.reportError("PeriodicWorkBootstrapReceiver_UNKNOWN_INTENT_RECEIVED", action);
        DebugLogger.warn(
            "PeriodicWorkBootstrapReceiver", "onReceive(): unknown intent received: %s", intent);
        break;
    }
  }

  /**
   * Builds an explicit intent for the service class and sets the action that the service's
   * onHandleIntent dispatches on.
   */
  private void startServiceWithAction(Class<? extends Service> intentServiceClass, String action) {
    Intent intent = new Intent(context, intentServiceClass);
    intent.setAction(action);
    // startService returns null when the service cannot be found. That case is reported instead of
    // thrown, so the caller still goes on to start the remaining services.
    if (context.startService(intent) == null) {
      errorReporter.reportError("PeriodicWorkBootstrapReceiver_NO_SERVICE", "no service found");
      DebugLogger.warn("PeriodicWorkBootstrapReceiver",
          "sendIntent(): could not start service for intent: %s", intent);
    }
  }

  private static <T extends InjectableComponent> void inject(Class<T> type, T instance, Context context) {
    injectFromContext(type, (Object) instance, context);
  }

  private static void injectFromContext(Class type, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    // The Context comes from the injector, not from the one passed to prepare.
    injectMembers((PeriodicWorkBootstrapReceiver) instance, injector.getInstance(Context.class),
        ErrorReportingModule.getErrorLogger(injector));
  }
}
