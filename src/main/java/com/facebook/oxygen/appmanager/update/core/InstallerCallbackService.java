/*
 * Reads PackageInstaller status extras from install and delete callback intents and forwards them
 * to UpdateServiceClient. onHandleIntent waits on the InitGate, optionally logs every extra, then
 * picks a handler by action. Both handlers read the update id, status and status message and pass
 * them on. Missing update ids and unknown actions are reported, and any Throwable from dispatch is
 * reported rather than propagated.
 */
package com.facebook.oxygen.appmanager.update.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterProvider;
import com.facebook.oxygen.common.init.InitGate;

import javax.inject.Inject;

public class InstallerCallbackService extends BaseIntentService {
  @Inject InitGate appManagerState;
  @Inject ErrorReporter errorReporter;
  @Inject UpdateServiceClient updateInstaller;

  public InstallerCallbackService() {
    super("InstallerCallbackService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    inject(InstallerCallbackService.class, this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Neither handler reaches UpdateServiceClient before this gate returns.
    appManagerState.awaitInitialized();

    DebugLogger.debug("InstallerCallbackService", "Handling intent: '%s'", intent);

    // Extras are walked only when verbose logging is enabled, so the loop costs nothing otherwise.
    if (DebugLogger.isLoggable(Log.VERBOSE)) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          DebugLogger.verbose("InstallerCallbackService", "  %s = %s", key, extras.get(key));
        }
      }
    }

    String action = intent.getAction();
    // A null action makes the string switch throw a NullPointerException, which lands in this
    // catch and is reported as an unknown error.
    try {
      switch (action) {
        case "install":
          handleInstallCallback(intent);
          break;
        case "delete":
          handleDeleteCallback(intent);
          break;
        default:
          errorReporter.reportError(
              "InstallerCallbackService_UNKNOWN_ACTION",
              action);
          break;
      }
    } catch (Throwable t) {
      errorReporter.reportException(
            "InstallerCallbackService_UNKNOWN_ERROR",
            t);
    }
  }

  private void handleDeleteCallback(Intent intent) {
    // -1 marks a missing extra, so an intent without update_id, or one carrying -1, is reported
    // and dropped.
    long updateId = intent.getLongExtra("update_id", -1);
    if (updateId == -1) {
      errorReporter.reportError(
          "InstallerCallbackService_MISSING_UPDATE_ID",
          "No update id.");
      return;
    }

    // When EXTRA_STATUS is absent, -10001 is passed on to the client as the status.
    int callbackStatus = intent.getIntExtra(
        PackageInstaller.EXTRA_STATUS,
        -10001);

    // The message can be null and is forwarded unchanged.
    String callbackStatusMessage = intent.getStringExtra(
        PackageInstaller.EXTRA_STATUS_MESSAGE);

    updateInstaller.sendDeleteCallback(updateId, callbackStatus, callbackStatusMessage);
  }

  private static <T extends Context> void inject(Class<T> clazz, T instance) {
    final Class<T> discard = clazz;
    injectDependencies(discard, instance, instance);
  }

  static void injectFields(
      InstallerCallbackService instance,
      InitGate appManagerState,
      ErrorReporter errorReporter,
      UpdateServiceClient updateInstaller) {
    instance.appManagerState = appManagerState;
    instance.errorReporter = errorReporter;
    instance.updateInstaller = updateInstaller;
  }

  private static void injectDependencies(
        Class clazz,
        Object instance, Context context) {
    final InjectionContext injector = ServiceLocator.get(context);
    // Each dependency is resolved from the InjectionContext for this service and assigned through
    // injectFields.
    injectFields(
        (InstallerCallbackService) instance,
        InitGate.getInstance(injector, null),
        ErrorReporterProvider.getInstance(injector),
        UpdateServiceClient.getInstance(injector, null));
  }

  private void handleInstallCallback(Intent intent) {
    // The extraction matches handleDeleteCallback, and only the client method called at the end
    // differs.
    final long updateId = intent.getLongExtra("update_id", -1);
    if (updateId == -1) {
      errorReporter.reportError(
          "InstallerCallbackService_MISSING_UPDATE_ID",
          "No update id.");
      return;
    }

    int callbackStatus = intent.getIntExtra(
        PackageInstaller.EXTRA_STATUS,
        -10001);

    String callbackStatusMessage = intent.getStringExtra(
        PackageInstaller.EXTRA_STATUS_MESSAGE);

    updateInstaller.sendInstallCallback(updateId, callbackStatus, callbackStatusMessage);
  }
}
