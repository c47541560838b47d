/*
 * Handles three shortcut experiment actions by forwarding each to the injected
 * ShortcutExperimentManager. onCreate injects the InitGate, ErrorReporter and manager.
 * onHandleIntent then waits on the InitGate before matching the action string, and unmatched
 * actions are logged and reported. ShortcutExperimentBootstrapReceiver starts this service with
 * the force-wakeup action.
 */
package com.facebook.oxygen.appmanager.shortcut.exp;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterProvider;
import com.facebook.oxygen.common.init.InitGate;

import javax.inject.Inject;

public class ShortcutExperimentService extends BaseIntentService {
  @Inject InitGate appManagerState;
  @Inject ErrorReporter errorReporter;
  @Inject ShortcutExperimentManager experimentManager;

  public ShortcutExperimentService() {
    super("ShortcutExperimentService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onHandleIntent uses all three injected fields, so they must be set here.
    inject(ShortcutExperimentService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Every action waits here first, so no manager call runs before the gate returns.
    appManagerState.awaitInitialized();

    DebugLogger.debug("ShortcutExperimentService", "onHandleIntent(): %s", intent);


    String action = intent.getAction();
    // The literal is compared first, so a null action matches no branch and ends in the
    // unknown-action report instead of throwing.
    if ("com.facebook.appmanager.shortcut.exp.SCHEDULE_NEXT".equals(
        action)) {
      experimentManager.scheduleNext();

    } else if ("com.facebook.appmanager.shortcut.exp.AB_TEST_EXPERIMENT_ENDED".equals(action)) {
      experimentManager.handleExperimentEnded();

    } else if ("com.facebook.appmanager.shortcut.exp.FORCE_WAKEUP_EXTEND_END_EXPERIMENT".equals(action)) {
      experimentManager.handleForceWakeup();

    } else {
      DebugLogger.warn(
          "ShortcutExperimentService",
          "onHandleIntent(): unknown intent received=%s",
          intent
      );
      // The two literals join with no separator, giving the key
      // SHORTCUT_EXPERIMENT_SERVICEUNKNOWN_ACTION.
      errorReporter.reportError(
          "SHORTCUT_EXPERIMENT_SERVICE" + "UNKNOWN_ACTION",
          "Unrecognized action = " + action
      );
    }
  }

  private static <T extends Context> void inject(Class<T> clazz, T instance) {
    final Class<T> discard = clazz;
    injectDependencies(discard, instance, instance);
  }

  private static void injectDependencies(
        Class clazz, Object instance, Context context) {
    final InjectionContext injector = ServiceLocator.get(context);
    // The InitGate and the manager are looked up through their own getInstance methods on this
    // service's injector.
    injectFields(
        (ShortcutExperimentService) instance,
        InitGate.getInstance(injector, null),
        ErrorReporterProvider.getInstance(injector),
        ShortcutExperimentManager.getInstance(injector));
  }

  static void injectFields(
      ShortcutExperimentService instance,
      InitGate appManagerState,
      ErrorReporter errorReporter,
      ShortcutExperimentManager experimentManager) {
    instance.appManagerState = appManagerState;
    instance.errorReporter = errorReporter;
    instance.experimentManager = experimentManager;
  }
}
