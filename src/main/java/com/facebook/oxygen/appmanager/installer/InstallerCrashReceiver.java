/*
 * Receives broadcasts from the installer and forwards them to the error logger. A crash action
 * becomes a full error report, a soft-error action becomes a logged error with a category and
 * message, and any other action goes to logUnknownAction. The error logger provider is only set in
 * prepare, so prepare has to have run before handleIntent, since both report paths call
 * errorLogger.get().
 */
package com.facebook.oxygen.appmanager.installer;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReport;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportBuilder;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.google.common.collect.ImmutableSet;

/**
 * Listens to installer crash and soft error broadcasts and passes the errors to the error logger.
 */
public class InstallerCrashReceiver extends StaticBroadcastReceiver {
  public static final String ACTION_APPMANAGER_CRASHED = "com.facebook.oxygen.installer.CRASH";
  public static final String ACTION_APPMANAGER_SOFT_ERROR =
      "com.facebook.oxygen.installer.SOFT_ERROR";

  private Provider<ErrorLogger> errorLogger;

  public InstallerCrashReceiver() {}

  @Override
  protected void prepare(Context appContext) {
    errorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, appContext);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder
        .addAction(ACTION_APPMANAGER_CRASHED)
        .addAction(ACTION_APPMANAGER_SOFT_ERROR)
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // The action is compared with constant.equals(action), so a null action falls through to
    // logUnknownAction rather than throwing.
    final String action = intent.getAction();
    if (ACTION_APPMANAGER_CRASHED.equals(action)) {
      reportCrash(intent);
    } else if (ACTION_APPMANAGER_SOFT_ERROR.equals(action)) {
      reportSoftError(intent);
    } else {
      logUnknownAction(intent);
    }
  }

  private void reportCrash(final Intent intent) {
    // The throwable is read from the intent extras through the installer contract and attached to
    // a report with a fixed category and message.
    final Throwable throwable = InstallerContract.getError(intent.getExtras());
    final ErrorReportBuilder reportBuilder = ErrorReport.newBuilder("REROUTED_INSTALLER_CRASHED",
        "Rerouted Installer crashed.")
        .setThrowable(throwable)
        .setMaxLength(1);
    this.errorLogger.get().report(reportBuilder.build());
  }

  private void reportSoftError(final Intent intent) {
    final Throwable throwable = InstallerContract.getError(intent.getExtras());
    final String rawCategory = InstallerContract.getErrorCategory(intent);
    // Empty or null fields get fixed fallbacks, so a soft error with no category or message is
    // still logged, for example under REROUTED_INSTALLER_UNSPECIFIED with the text "Rerouted from
    // Installer: <no message provided>".
    final String category = TextUtils.isEmpty(rawCategory)
        ? "REROUTED_INSTALLER_UNSPECIFIED" : rawCategory;
    final String rawMessage = InstallerContract.getErrorMessage(intent);
    final String message = TextUtils.isEmpty(rawMessage)
        ? "<no message provided>" : rawMessage;
    this.errorLogger.get().logError(category, "Rerouted from Installer: " + message, throwable);
  }
}
