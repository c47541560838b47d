package com.facebook.oxygen.appmanager.shortcut.exp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.BLog;
import com.facebook.inject.Injectable;
import com.facebook.inject.Injector;
import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.common.component.receiver.BaseBootReceiver;
import com.facebook.oxygen.appmanager.common.component.receiver.IntentFilterBuilder;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterProvider;
import com.google.common.collect.dd;

import javax.inject.Inject;

public class ShortcutExperimentBootstrapReceiver extends BaseBootReceiver {

  @Inject Context appContext;
  @Inject ErrorReporter errorReporter;

  @Override
  protected void onInject(Context context) {
    inject(ShortcutExperimentBootstrapReceiver.class, this, context);
  }

  @Override
  protected dd<String> getActions(IntentFilterBuilder intentFilterBuilder) {
    return intentFilterBuilder
        .addAction("android.intent.action.BOOT_COMPLETED")
        .build();
  }

  @Override
  protected void onIntentReceived(Intent intent) {
    BLog.d(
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
        BLog.w(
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
    if (appContext.startService(newIntent) == null) {
      errorReporter.reportError(
          "ShortcutExperimentBootstrapReceiver_NO_SERVICE",
          "no service found"
      );
      BLog.w(
          "ShortcutExperimentBootstrapReceiver",
          "sendIntent(): could not start service for intent: %s",
          newIntent);
    }
  }

  private static <T extends Injectable> void inject(Class<T> clazz, T instance, Context context) {
    final Class<T> discard = clazz;
    injectDependencies(discard, (Object) instance, context);
  }

  private static void injectDependencies(
      Class clazz,
      Object instance,
      Context context) {
    final InjectorLike injector = Injector.get(context);
    injectFields(
        (ShortcutExperimentBootstrapReceiver) instance,
        injector.getInstance(Context.class),
        ErrorReporterProvider.getInstance(injector));
  }

  static void injectFields(
      ShortcutExperimentBootstrapReceiver instance,
      Context appContext, ErrorReporter errorReporter) {
    instance.appContext = appContext;
    instance.errorReporter = errorReporter;
  }
}
