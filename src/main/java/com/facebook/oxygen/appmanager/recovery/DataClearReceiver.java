package com.facebook.oxygen.appmanager.recovery;

import android.content.Context;
import android.content.Intent;

import com.facebook.core.log.Logger;
import com.facebook.inject.Injector;
import com.facebook.inject.InjectableReceiver;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.inject.receiver.InjectableBroadcastReceiver;
import com.facebook.oxygen.appmanager.common.inject.receiver.IntentFilterBuilder;
import com.google.common.base.Objects;
import com.google.common.collect.ds;

import javax.inject.Inject;

public class DataClearReceiver extends InjectableBroadcastReceiver {

  @Inject Context context;
  @Inject ErrorReporter errorReporter;

  void setDependencies(Context context, ErrorReporter errorReporter) {
    this.context = context;
    this.errorReporter = errorReporter;
  }

  @Override
  protected void injectMembers(Context context) {
    injectInto(DataClearReceiver.class, this, context);
  }

  @Override
  protected ds<String> getActions(IntentFilterBuilder builder) {
    return builder.addAction("com.facebook.appmanager.cleardata").build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    String app = intent.getStringExtra("appName");
    if (!Objects.equal(context.getPackageName(), app)) {
      return;
    }

    Logger.log("DataClearReceiver", "Received app clear intent");
    Intent startIntent = new Intent(context, DataClearService.class);
    if (context.startService(startIntent) == null) {
      errorReporter.report("DataClearReceiver.NO_SERVICE", "Failed to start service.");
    }
  }

  private static <T extends InjectableReceiver> void injectInto(Class<T> clazz, T component,
      Context context) {
    injectInto(clazz, (Object) component, context);
  }

  private static void injectInto(Class clazz, Object component, Context context) {
    Injector injector = Injector.get(context);
    ((DataClearReceiver) component).setDependencies(
        injector.getInstance(Context.class),
        ErrorReporterFactory.getInstance(injector));
  }
}
