/*
 * Routes per-download progress events from the Android and Catalyst download APIs to
 * DownloadProgressListener instances registered for specific ids. Listeners live in two multimaps
 * keyed by mapped id, split by the DownloadIds range of that id. One internal adapter is
 * registered with each API only while that API's map is non-empty. On an event, the adapter maps
 * the raw id, copies the matching listeners under the map's lock, and calls onChanged on each one
 * outside the lock.
 */
package com.facebook.oxygen.appmanager.download;

import android.util.Log;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.download.api.android.DownloadListener;
import com.facebook.oxygen.appmanager.download.api.catalyst.CatalystDownloadProgressDispatcher;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashSet;
import java.util.Set;

public class DownloadProgressDispatcher {
  public static final DownloadProgressDispatcher getInstance(
      final InjectionContext injectorLike, Object value) {
    // Uses the same lazy double-checked singleton as DownloadCompleteDispatcher. Here the instance
    // is built inside an entered InjectorRegistry scope, which the inner finally exits before the
    // pooled scope is released.
    if (instance == null) {
      synchronized (DownloadProgressDispatcher.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injectorLike);
        if (scope != null) {
          try {
            InjectionContext injectorLike2 = injectorLike.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(injectorLike2);
              instance = new DownloadProgressDispatcher(injectorLike2);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

    public DownloadProgressDispatcher(
            final InjectionContext injectorLike) {
        // injectionScope is created first because the three provider lookups below resolve through
        // it.
        injectionScope = new InjectionContext(0, injectorLike);
        androidProvider =
                InjectorRegistry.getProvider(BindingKeys.ANDROID_PROGRESS_DISPATCHER, injectionScope);
        catalystProvider =
                InjectorRegistry.getProvider(BindingKeys.CATALYST_PROGRESS_DISPATCHER, injectionScope);
        logger =
                InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, injectionScope);
        // HashMultimap keeps a set per id, so adding the same listener twice for one id stores it
        // once, and a single remove detaches it.
        androidListeners = HashMultimap.create();
        catalystListeners = HashMultimap.create();
        androidListener = new AndroidProgressListener();
        catalystListener = new CatalystProgressListener();
    }

    /**
     * Add a DownloadProgressListener for a particular download.
     *
     * @param downloadId the download to be tracked
     * @param listener listener to receive progress events
     */
    public void addListener(long downloadId, DownloadProgressListener listener) {
        if (DebugLogger.isLoggable(Log.VERBOSE)) {
            DebugLogger.verbose("DownloadProgressDispatcher", "addListener(): %d -> %s",  downloadId, describeListener(listener));
        }
        // Routing follows the DownloadIds ranges: 0 and up is Android, -101 and below is Catalyst,
        // and -100 to -1 fits neither, so it is only logged.
        if (DownloadIds.isAndroidId(downloadId)) {
            addAndroidListener(downloadId, listener);
        } else if (DownloadIds.isCatalystId(downloadId)) {
            addCatalystListener(downloadId, listener);
        } else {
            logger.get().logWarning("DownloadProgressDispatcher_INVALID_DOWNLOAD_ID",
                Long.toString(downloadId));
        }
    }

    private void addAndroidListener(long downloadId, DownloadProgressListener listener) {
        synchronized (androidListeners) {
            // The first listener for any Android id registers the shared adapter with the Android
            // dispatcher. Doing this under the map lock keeps registration in step with the map
            // turning non-empty.
            if (androidListeners.isEmpty()) {
                androidProvider.get().addListener(androidListener);
            }
            androidListeners.put(downloadId, listener);
        }
    }

    private void addCatalystListener(long downloadId, DownloadProgressListener listener) {
        synchronized (catalystListeners) {
            // Same first-listener registration as on the Android side, here for the Catalyst
            // dispatcher.
            if (catalystListeners.isEmpty()) {
                catalystProvider.get().addListener(catalystListener);
            }
            catalystListeners.put(downloadId, listener);
        }
    }

    public void removeListener(long downloadId, DownloadProgressListener listener) {
        if (DebugLogger.isLoggable(Log.VERBOSE)) {
            DebugLogger.verbose("DownloadProgressDispatcher", "removeListener(): %d -> %s", downloadId, describeListener(listener));
        }
        if (DownloadIds.isAndroidId(downloadId)) {
            removeAndroidListener(downloadId, listener);
        } else if (DownloadIds.isCatalystId(downloadId)) {
            removeCatalystListener(downloadId, listener);
        } else {
            logger.get().logWarning("DownloadProgressDispatcher_INVALID_DOWNLOAD_ID",
                Long.toString(downloadId));
        }
    }

    private void removeAndroidListener(long downloadId, DownloadProgressListener listener) {
        synchronized (androidListeners) {
            // An empty map means the adapter is not registered, so there is nothing to remove or
            // unregister.
            if (androidListeners.isEmpty()) {
                return;
            }
            androidListeners.remove(downloadId, listener);
            // The adapter is unregistered once the last listener is gone. Removing an unknown pair
            // leaves a non-empty map as it was, so that case never unregisters.
            if (androidListeners.isEmpty()) {
                androidProvider.get().removeListener(androidListener);
            }
        }
    }

    private void removeCatalystListener(long downloadId, DownloadProgressListener listener) {
        synchronized (catalystListeners) {
            if (catalystListeners.isEmpty()) {
                return;
            }
            boolean removed = catalystListeners.remove(downloadId, listener);
            // The removed check means the Catalyst adapter is detached only when a real removal
            // empties the map.
            if (removed && catalystListeners.isEmpty()) {
                catalystProvider.get().removeListener(catalystListener);
            }
        }
    }

    private static String describeListener(DownloadProgressListener listener) {
        // Class name plus identity hash, such as Foo-1234, tells instances apart without calling
        // the listener's own toString.
        return listener.getClass().getName() + "-" + System.identityHashCode(listener);
    }

    private final class AndroidProgressListener implements DownloadListener {
        @Override
        public void onProgress(final long androidId) {
            // Android ids map to themselves, so the raw id is already the key used in
            // androidListeners.
            long downloadId = DownloadIds.toAndroidId(androidId);
            Set<DownloadProgressListener> listeners;
            synchronized (androidListeners) {
                // copy to avoid concurrent modification with
                // callback-initiated add/remove
                listeners = new HashSet<>(androidListeners.get(downloadId));
            }
            // Callbacks run outside the lock, so a slow listener does not hold up add or remove
            // calls from other threads.
            for (DownloadProgressListener listener : listeners) {
                listener.onChanged(downloadId);
            }
        }
    }

    private final class CatalystProgressListener implements com.facebook.oxygen.appmanager.download.api.catalyst.ProgressListener {
        @Override
        public void onProgress(long catalystId) {
            // A raw Catalyst id 4 becomes key -105, which matches the ids that addListener stored
            // in catalystListeners.
            long downloadId = DownloadIds.toCatalystId(catalystId);
            Set<DownloadProgressListener> listeners;
            synchronized (catalystListeners) {
                // copy to avoid concurrent modification with
                // callback-initiated add/remove
                listeners = new HashSet<>(catalystListeners.get(downloadId));
            }
            for (DownloadProgressListener listener : listeners) {
                listener.onChanged(downloadId);
            }
        }
    }

    private final SetMultimap<Long, DownloadProgressListener> androidListeners;
    private final SetMultimap<Long, DownloadProgressListener> catalystListeners;
    private final AndroidProgressListener androidListener;
    private final CatalystProgressListener catalystListener;

    private final com.facebook.inject.Provider<com.facebook.oxygen.appmanager.download.api.android.DownloadProgressDispatcher> androidProvider;
    private final com.facebook.inject.Provider<CatalystDownloadProgressDispatcher> catalystProvider;
    private final com.facebook.inject.Provider<ErrorLogger> logger;

    private com.facebook.inject.InjectionContext injectionScope;

    private static volatile DownloadProgressDispatcher instance;
}
