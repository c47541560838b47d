package com.facebook.oxygen.appmanager.ui.progress;

import android.net.ConnectivityManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;

/**
 * Defines a policy used to guide decisions regarding when to defer downloads.
 */
public class DownloadWaitPolicy {

  private final Provider<ConnectivityManager> connectivityManager;
  private InjectionContext injectionScope;

  /**
   * The second argument is ignored.
   */
  public static final DownloadWaitPolicy create(InjectionContext injectionContext, Object ignored) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new DownloadWaitPolicy(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DownloadWaitPolicy(
      InjectionContext injectionContext) {
    connectivityManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONNECTIVITY_MANAGER, injectionScope);
    injectionScope = new InjectionContext(0, injectionContext);
  }

  /**
   * Determines whether or not a download with the provided attributes should be deferred based only
   * on the supplied {@link DownloadProgress}.
   *  @param allowedOverMetered Indicates whether or not this package is flagged as being allowed to
   *                            download over metered connections.
   * @param item The {@link DownloadProgress} retrieved from the download system.
   * @return true if the download should be deferred, otherwise false.
   */
  public boolean shouldDeferDownload(boolean allowedOverMetered, DownloadProgress item) {
    // Only downloads waiting on the network can be deferred. Any other state returns false.
    if (!isNetworkWaitState(item)) {
      return false;
    }

    // Defers only when neither the package nor the download itself allows metered networks.
    return !allowedOverMetered && !item.isAllowedOverMetered();
  }

  private boolean isNetworkWaitState(DownloadProgress item) {
    // A pending download counts as waiting only while the active network is metered. On an
    // unmetered network it falls through and returns false, since it is not paused.
    if (item.getStatus() == DownloadStatus.STATUS_PENDING.asInt()
        && connectivityManager.get().isActiveNetworkMetered()) {
      // If pending, we may still be waiting to download, so check the connection.
      return true;
    }

    if (item.getStatus() != DownloadStatus.STATUS_PAUSED.asInt()) {
      // Return early if we're not paused.
      return false;
    }

    // Waiting for WIFI connection, waiting for network connection, or waiting to retry.
    return item.getReason() == DownloadReason.PAUSED_QUEUED_FOR_WIFI.asInt()
        || item.getReason() == DownloadReason.PAUSED_WAITING_FOR_NETWORK.asInt()
        || item.getReason() == DownloadReason.PAUSED_WAITING_TO_RETRY.asInt();
  }
}
