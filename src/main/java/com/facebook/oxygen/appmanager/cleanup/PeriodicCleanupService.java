/*
 * Runs a cleanup task when started with the periodic-cleanup action. onCreate fills the three
 * dependency fields from the ServiceLocator injector for this service, and onHandleIntent relies
 * on them being set. Each intent first waits on the InitGate, then dispatches on its action: the
 * known action runs SandboxedFilesCleaner.run, while any other action or any Throwable from the
 * dispatch is reported through the ErrorLogger instead of propagating.
 */
package com.facebook.oxygen.appmanager.cleanup;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.cleanup.SandboxedFilesCleaner;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;

import javax.inject.Inject;

/**
 * Intent service that runs the periodic cleanup task.
 */
public class PeriodicCleanupService extends BaseIntentService {

  @Inject
  private InitGate appManagerHelper;

  @Inject
  private SandboxedFilesCleaner cleanupTask;

  @Inject
  private ErrorLogger errorReporter;

  public PeriodicCleanupService() {
    super("PeriodicCleanupService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run after super.onCreate and before any intent is handled, or the fields stay null.
    injectMembers(PeriodicCleanupService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Sits before the try and before the action is read, so no cleanup work starts until
    // awaitInitialized returns.
    appManagerHelper.awaitInitialized();
    try {
      final String action = intent.getAction();
      // A null intent or a null action throws NullPointerException here, which the catch below
      // reports as PeriodicCleanupService_INTENT_FAILED.
      switch (action) {
        case "com.facebook.appmanager.cleanup.PERIODIC_CLEANUP":
          runPeriodicCleanup(intent);
          break;
        default:
          errorReporter.reportError(
              "PeriodicCleanupService_UNKNOWN_INTENT", intent.toString());
          break;
      }
    } catch (Throwable e) {
      errorReporter.reportException("PeriodicCleanupService_INTENT_FAILED", e);
    }
  }

  private void runPeriodicCleanup(Intent intent) {
    DebugLogger.debug("PeriodicCleanupService", "onRunPeriodicCleanup()");
    cleanupTask.run();
  }

  void setDependencies(
      InitGate appManagerHelper,
      SandboxedFilesCleaner cleanupTask,
      ErrorLogger errorReporter) {
    this.appManagerHelper = appManagerHelper;
    this.cleanupTask = cleanupTask;
    this.errorReporter = errorReporter;
  }

  private static <T extends Context> void injectMembers(Class<T> clazz, T context) {
    injectFields(clazz, context, context);
  }

  /**
   * Does not read clazz; the cast requires target to be a PeriodicCleanupService, or a
   * ClassCastException is thrown.
   */
  private static void injectFields(Class clazz, Object target, Context context) {
    InjectionContext injector = ServiceLocator.get(context);

    ((PeriodicCleanupService) target)
        .setDependencies(
            InitGate.getInstance(injector, null),
            SandboxedFilesCleaner.createInstance(injector, null),
            ErrorReportingModule.getErrorLogger(injector));
  }
}
