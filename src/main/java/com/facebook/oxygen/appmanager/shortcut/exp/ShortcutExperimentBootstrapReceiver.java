/*
 * Starts ShortcutExperimentService with the force-wakeup action when the device finishes booting.
 * prepare fills appContext and errorReporter through a ServiceLocator lookup, declareActions
 * registers the boot-completed action, and handleIntent dispatches on the received action. Any
 * other action is reported to the ErrorReporter and logged, and a failed service start is reported
 * the same way.
 */
package com.facebook.oxygen.appmanager.shortcut.exp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterProvider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

public class ShortcutExperimentBootstrapReceiver extends StaticBroadcastReceiver {

  @Inject Context appContext;
  @Inject ErrorReporter errorReporter;

  @Override
  protected void prepare(Context context) {
    // handleIntent and startServiceWithAction read the injected fields, so they must be set before
    // an intent is handled.
    inject(ShortcutExperimentBootstrapReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    // BOOT_COMPLETED is the only declared action, so the switch below has one real case.
    return intentFilterBuilder
        .addAction("android.intent.action.BOOT_COMPLETED")
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    DebugLogger.debug(
        "ShortcutExperimentBootstrapReceiver",
        "onReceive(): %s",
        intent
    );
    switch (intent.getAction()) {
      case Intent.ACTION_BOOT_COMPLETED:
        startServiceWithAction(
            ShortcutExperimentService.class,
            "com.facebook.appmanager.shortcut.exp.FORCE_WAKEUP_EXTEND_END_EXPERIMENT");
        break;
      default:
        errorReporter.reportError(
            "ShortcutExperimentBootstrapReceiver_UNKNOWN_INTENT_RECEIVED",
            intent.getAction()
        );
        DebugLogger.warn(
            "ShortcutExperimentBootstrapReceiver",
            "onReceive(): unknown intent received: %s",
            intent
        );
        break;
    }
  }

  private void startServiceWithAction(
      Class<? extends Service> clazz, String action) {
    final Intent newIntent = new Intent(appContext, clazz);
    newIntent.setAction(action);
    // startService returns null when no service matches the intent, and that case is reported
    // here.
    if (appContext.startService(newIntent) == null) {
      errorReporter.reportError(
          "ShortcutExperimentBootstrapReceiver_NO_SERVICE",
          "no service found"
      );
      DebugLogger.warn(
          "ShortcutExperimentBootstrapReceiver",
          "sendIntent(): could not start service for intent: %s",
          newIntent);
    }
  }

  /**
   * The Class<T> parameter ties the class to the instance type at compile time, so only an
   * InjectableComponent of that class can be passed.
   */
  private static <T extends InjectableComponent> void inject(Class<T> clazz, T instance, Context context) {
    final Class<T> discard = clazz;
    injectDependencies(discard, (Object) instance, context);
  }

  private static void injectDependencies(
      Class clazz,
      Object instance,
      Context context) {
    // The app Context and ErrorReporter both come from the InjectionContext for the given context,
    // and the instance is cast back to this receiver before the fields are assigned.
    final InjectionContext injector = ServiceLocator.get(context);
    injectFields(
        (ShortcutExperimentBootstrapReceiver) instance,
        injector.getInstance(Context.class),
        ErrorReporterProvider.getInstance(injector));
  }

  /**
   * Fields are assigned directly, so any caller in the package can supply its own Context and
   * ErrorReporter.
   */
  static void injectFields(
      ShortcutExperimentBootstrapReceiver instance,
      Context appContext, ErrorReporter errorReporter) {
    instance.appContext = appContext;
    instance.errorReporter = errorReporter;
  }
}
