/*
 * Broadcast receiver for the one-shot install callback that
 * PhoenixServiceContract.createInstallCallbackIntent builds. It declares the single
 * install_callback action and forwards matching intents unchanged to
 * PhoenixServiceContract.startJob, which enqueues them to PhoenixService. Providers are resolved
 * in prepare and used in handleIntent.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableSet;

/**
 * A {@link android.content.BroadcastReceiver} that receives install callbacks and hands them to
 * {@link PhoenixService}.
 */
public class PhoenixInstallCompleteReceiver extends StaticBroadcastReceiver {
  private Provider<PhoenixServiceContract> contract;
  private Provider<ErrorLogger> errorReporter8;

  @Override
  protected void prepare(Context context) {
    contract = InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT, context);
    errorReporter8 = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder.addAction("install_callback").build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // Any other action is reported as a warning carrying the full intent text and is dropped.
    if ("install_callback".equals(intent.getAction())) {
      contract.get().startJob(intent);
    } else {
      errorReporter8
          .get()
          .logWarning(
              "PHX_CALLBACK_UNKNOWN_ACTION", intent.toString());
    }
  }
}
