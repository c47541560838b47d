/*
 * Listens for the in-process download-complete broadcast and passes the download ID it carries to
 * each injected DownloadCompleteListener. prepare fills the error logger and the listener set from
 * the context's service locator, so both are set before handleIntent runs.
 */
package com.facebook.oxygen.appmanager.download.api.inprocess;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectionContext;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.download.api.catalyst.DownloadCompleteListener;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.inject.Inject;

/**
 * A {@link android.content.BroadcastReceiver} that receives the in-process download complete
 * broadcast and forwards the download ID to the registered listeners.
 */
public class InProcessDownloadCompleteReceiver extends StaticBroadcastReceiver {

  @Inject Set<DownloadCompleteListener> listeners;
  @Inject ErrorLogger errorReporter;

  @Override
  protected void prepare(Context context) {
    injectMe(InProcessDownloadCompleteReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    return intentFilterBuilder
        .addAction("com.facebook.oxygen.downloadmanager.DOWNLOAD_COMPLETE")
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // Check if we received the download id
    long downloadId = -1;

    // When the extra is absent the missing ID is only reported, and no listener is called, so
    // listeners never receive the -1 placeholder from this branch.
    if (!intent.hasExtra("extra_download_id")) {
      errorReporter.reportError(
          "InProcessDownloadCompleteReceiver_NO_DOWNLOAD_ID", "No download id was provided.");
    } else {
      // The ID is forwarded exactly as read, with no mapping between the raw and encoded download
      // ID ranges.
      downloadId = intent.getLongExtra("extra_download_id", -1);
      DebugLogger.debug("InProcessDownloadCompleteReceiver", "Download complete: %d", downloadId);
      // Listeners are called one after another on this thread, in the set's iteration order; there
      // is no try/catch, so an exception from one listener stops the rest.
      for (DownloadCompleteListener l : listeners) {
        l.onDownloadComplete(downloadId);
      }
    }
  }

  static void inject(
      InProcessDownloadCompleteReceiver receiver,
      ErrorLogger errorReporter,
      Set listeners) {
    receiver.errorReporter = errorReporter;
    receiver.listeners = listeners;
  }

  private static <T extends InjectableComponent> void injectMe(
      Class<T> cls, T component, Context context) {
    // Casting to Object makes the call resolve to the three-argument overload below rather than
    // back to this generic one.
    injectMe(cls, (Object) component, context);
  }

  private static void injectMe(Class cls, Object instance, Context context) {
    // Looks up the error logger and the set bound to the download-complete listener key from the
    // injector for this context.
    InjectionContext injector = ServiceLocator.get(context);
    inject(
        (InProcessDownloadCompleteReceiver) instance,
        ErrorReportingModule.getErrorLogger(injector),
        InjectorRegistry.getSet(BindingIds.BindingKeys.downloadCompleteListeners, injector));
  }
}
