/*
 * Receives broadcasts for one declared action and passes matching intents to the Tritium install
 * update handler. handleIntent uses the handler and error reporter fields, and only prepare
 * assigns them, so prepare must run before any intent is handled. The intent logger is resolved at
 * construction instead. Intents with any other action are reported as errors and are not handled.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

import android.content.Context;
import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.bindings.BindingIds;
import com.google.common.collect.ImmutableSet;

/** BroadcastReceiver which forwards Tritium install update callbacks to the update handler. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PhoenixTritiumInstallCompleteReceiver extends StaticBroadcastReceiver {

  public static final String TRITIUM_INSTALL_UPDATE_CALLBACK =
      "com.facebook.appmanager.phoenix.TRITIUM_INSTALL_UPDATE_CALLBACK";

  /**
   * Stays null until prepare assigns it.
   */
  private Provider<TritiumInstallUpdateHandler> installUpdateHandler;
  private final Provider<IntentLogger> debugLogger =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INTENT_LOGGER);
  private Provider<ErrorLogger> errorReporter;

  @Override
  protected void prepare(Context context) {
    this.installUpdateHandler = InjectorRegistry.getProvider(BindingIds.BindingKeys.TRITIUM_INSTALL_UPDATE_HANDLER);
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder.addAction(TRITIUM_INSTALL_UPDATE_CALLBACK).build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    debugLogger.get().logIntent("PhoenixTritiumCallbackReceiver", intent, "onReceive()");
    // Although only this action is declared, the action is checked again here. Any other action,
    // including null, is reported with the full intent text instead of being dispatched.
    if (TRITIUM_INSTALL_UPDATE_CALLBACK.equals(intent.getAction())) {
      installUpdateHandler.get().handleCallback(intent);
    } else {
      errorReporter
          .get()
          .reportError("PHOENIX_TRITIUM_CALLBACK_UNKNOWN_ACTION", intent.toString());
    }
  }
}
