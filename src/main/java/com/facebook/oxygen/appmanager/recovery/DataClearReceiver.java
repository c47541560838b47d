/*
 * Listens for the "com.facebook.appmanager.cleardata" broadcast. When the broadcast's "appName"
 * extra names this app's package, it starts DataClearService to do the clearing. prepare injects
 * context and errorReporter, which handleIntent then reads.
 */
package com.facebook.oxygen.appmanager.recovery;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectableComponent;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

public class DataClearReceiver extends StaticBroadcastReceiver {

  @Inject Context context;
  @Inject ErrorLogger errorReporter;

  void setDependencies(Context context, ErrorLogger errorReporter) {
    this.context = context;
    this.errorReporter = errorReporter;
  }

  @Override
  protected void prepare(Context context) {
    injectInto(DataClearReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder.addAction("com.facebook.appmanager.cleardata").build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    String app = intent.getStringExtra("appName");
    // Objects.equal is null-safe. A broadcast with no appName extra, or one naming another
    // package, returns here without doing any work.
    if (!Objects.equal(context.getPackageName(), app)) {
      return;
    }

    DebugLogger.debug("DataClearReceiver", "Received app clear intent");
    Intent startIntent = new Intent(context, DataClearService.class);
    // startService returns null when no matching service exists. That case is reported as
    // DataClearReceiver.NO_SERVICE rather than thrown.
    if (context.startService(startIntent) == null) {
      errorReporter.reportError("DataClearReceiver.NO_SERVICE", "Failed to start service.");
    }
  }

  private static <T extends InjectableComponent> void injectInto(Class<T> clazz, T component,
      Context context) {
    injectInto(clazz, (Object) component, context);
  }

  /**
   * Resolves the locator from the receiver's context and passes its Context and ErrorLogger to
   * setDependencies. The cast assumes component is a DataClearReceiver.
   */
  private static void injectInto(Class clazz, Object component, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    ((DataClearReceiver) component).setDependencies(
        injector.getInstance(Context.class),
        ErrorReportingModule.getErrorLogger(injector));
  }
}
