/*
 * Receives the platform DownloadManager's download-complete broadcast and passes the download id
 * to every listener in the injected set. declareActions limits delivery to that single completion
 * action. prepare fills the error logger provider and the listener set, and handleIntent reads
 * both, so prepare has to run first.
 */
package com.facebook.oxygen.appmanager.download.api.android;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Broadcast receiver that forwards download completion broadcasts of the Android
 * {@code DownloadManager} to the registered listeners.
 */
public class AndroidDownloadCompleteReceiver extends StaticBroadcastReceiver {
  private Provider<ErrorLogger> errorReporter;
  private Set<DownloadCompleteListener> listeners;

  @Override protected void prepare(Context context) {
    errorReporter = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.ERROR_LOGGER, context);
    listeners = (Set) InjectorRegistry.getSet(
        BindingIds.BindingKeys.DOWNLOAD_LISTENERS_ID, context);
  }

  @Override protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).build();
  }

  @Override protected void handleIntent(Intent intent) {
    if (!intent.hasExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID)) {
      // An intent without the id extra is logged as a warning and dropped, so listeners are never
      // called for it.
      errorReporter.get().logWarning("AndroidDownloadCompleteReceiver_NO_DOWNLOAD_ID",
          "No download id was provided.");
      return;
    }
    // The -1 default is only a fallback, because the extra was confirmed present above.
    long downloadId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    DebugLogger.debug("AndroidDownloadCompleteReceiver", "Download complete: %d", downloadId);
    // Listeners run in the set's iteration order. An exception thrown by one listener skips the
    // listeners after it.
    for (DownloadCompleteListener listener : listeners) {
      listener.onDownloadComplete(downloadId);
    }
  }


}
