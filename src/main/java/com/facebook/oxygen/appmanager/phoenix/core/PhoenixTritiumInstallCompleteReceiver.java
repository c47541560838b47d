package com.facebook.oxygen.appmanager.phoenix.core;

import android.content.Context;
import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.DependencyProvider;
import com.facebook.inject.Injector;
import com.facebook.oxygen.common.component.receiver.BaseBroadcastReceiver;
import com.facebook.oxygen.common.debug.DebugEventLogger;
import com.facebook.oxygen.common.errorreporting.api.ErrorReporter;
import com.facebook.ultralight.UltralightIds;
import com.google.common.collect.ImmutableSet;

/** BroadcastReceiver which forwards Tritium install update callbacks to the update handler. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PhoenixTritiumInstallCompleteReceiver extends BaseBroadcastReceiver {

  /**
   * Senders must use exactly this action string, or the callback is reported as unknown instead of
   * handled.
   */
  public static final String TRITIUM_INSTALL_UPDATE_CALLBACK =
      "com.facebook.appmanager.phoenix.TRITIUM_INSTALL_UPDATE_CALLBACK";

  private DependencyProvider<TritiumInstallUpdateHandler> installUpdateHandler;
  private final DependencyProvider<DebugEventLogger> debugLogger =
      Injector.provider(UltralightIds.DEBUG_EVENT_LOGGER);
  private DependencyProvider<ErrorReporter> errorReporter;

  @Override
  protected void injectDependencies(Context context) {
    // onReceiveIntent dereferences these providers, so they stay null until this method has run.
    this.installUpdateHandler = Injector.provider(UltralightIds.TRITIUM_INSTALL_UPDATE_HANDLER);
    this.errorReporter = Injector.provider(UltralightIds.ERROR_REPORTER);
  }

  @Override
  protected ImmutableSet<String> getIntentActions(BaseBroadcastReceiver.ActionSetBuilder builder) {
    return builder.add(TRITIUM_INSTALL_UPDATE_CALLBACK).build();
  }

  @Override
  protected void onReceiveIntent(Intent intent) {
    debugLogger.get().logIntent("PhoenixTritiumCallbackReceiver", intent, "onReceive()");
    // The action is checked again even though it is the only one listed in getIntentActions. Any
    // other action is reported with the full intent string and never reaches the handler.
    if (TRITIUM_INSTALL_UPDATE_CALLBACK.equals(intent.getAction())) {
      installUpdateHandler.get().handleCallback(intent);
    } else {
      errorReporter
          .get()
          .reportError("PHOENIX_TRITIUM_CALLBACK_UNKNOWN_ACTION", intent.toString());
    }
  }
}
