/*
 * Receives the "install" and "delete" broadcasts, logs each intent and reads its update id, status
 * code and status message. It forwards them to UpdateServiceClient through sendInstallCallback or
 * sendDeleteCallback. A callback without an update id is logged as a warning and dropped. The
 * injector set in prepare through inject is used by handleIntent and both callback handlers to
 * look up the logger, error logger and client.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableSet;

/**
 * Receives the "install" and "delete" installer callback broadcasts and forwards their status to
 * the {@link UpdateServiceClient} for processing.
 */
public class InstallerCallbackReceiver extends StaticBroadcastReceiver {
  private static final String DELETE_ACTION = "delete";
  private static final String INSTALL_ACTION = "install";

  private static final String EXTRA_UPDATE_ID = "update_id";
  /**
   * Fallback status used when the callback carries no EXTRA_STATUS. It is forwarded unchanged to
   * UpdateServiceClient.
   */
  private static final int STATUS_UNKNOWN = -10001;

  private InjectionContext injector;

  private static final void injectFromContext(Context context, InstallerCallbackReceiver receiver) {
    inject(ServiceLocator.get(context), receiver);
  }

  public static final void inject(InjectionContext unused, InstallerCallbackReceiver receiver) {
    // Stores the injection context that every later ServiceLocator lookup in this receiver reads,
    // so handleIntent relies on this having run first.
    receiver.injector = new InjectionContext(3, unused);
  }

  @Override
  protected void prepare(Context context) {
    injectFromContext(context, this);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder actionsBuilder) {
    return actionsBuilder.addAction(INSTALL_ACTION).addAction(DELETE_ACTION).build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    ((IntentLogger) ServiceLocator.getInstance(2, BindingIds.BindingKeys.INTENT_LOGGER, injector))
        .logIntentVerbose(TAG, intent, "onReceive()");

    switch (intent.getAction()) {
      case INSTALL_ACTION:
        onInstallCallback(intent);
        break;
      case DELETE_ACTION:
        onDeleteCallback(intent);
        break;
      // Any action other than the two declared ones is logged and then ignored.
      default:
        logUnknownAction(intent);
        break;
    }
  }

  private void onDeleteCallback(Intent intent) {
    // -1 marks a missing extra, so an intent whose update id really is -1 is treated as missing
    // too.
    long updateId = intent.getLongExtra(EXTRA_UPDATE_ID, -1);

    if (updateId == -1) {
      ((ErrorLogger)
              ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, injector))
          .logWarning(TAG + "_MISSING_UPDATE_ID", "No update id.");
      return;
    }

    // A missing status falls back to STATUS_UNKNOWN, and a missing message stays null; both are
    // passed to the client unchanged.
    int statusCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, STATUS_UNKNOWN);
    String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

    ((UpdateServiceClient) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER2, injector))
        .sendDeleteCallback(updateId, statusCode, statusMessage);
  }

  /**
   * Follows the same steps as onDeleteCallback, but ends with sendInstallCallback.
   */
  private void onInstallCallback(Intent intent) {
    long updateId = intent.getLongExtra(EXTRA_UPDATE_ID, -1);

    if (updateId == -1) {
      ((ErrorLogger)
              ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, injector))
          .logWarning(TAG + "_MISSING_UPDATE_ID", "No update id.");
      return;
    }

    int statusCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, STATUS_UNKNOWN);
    String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

    ((UpdateServiceClient) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER2, injector))
        .sendInstallCallback(updateId, statusCode, statusMessage);
  }

  private static final String TAG = "InstallerCallbackReceiver";
}
