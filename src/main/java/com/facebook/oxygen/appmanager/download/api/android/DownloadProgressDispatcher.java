package com.facebook.oxygen.appmanager.download.api.android;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.debug.log.DebugLogger;
import com.google.common.base.Optional;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class responsible for dispatching download progress notifications to the
 * listeners. It uses provided {@link ContentResolver} to observe changes in
 * the Downloads table.
 */
public class DownloadProgressDispatcher {
    /**
     * Also the tag in front of the warning category used when onChange gets no URI.
     */
    private static final String TAG = "AndroidDownloadProgressDispatcher";

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built dispatcher published
     * by another thread.
     */
    private static volatile DownloadProgressDispatcher instance;

    public static final Uri DOWNLOADS_URI =
            Uri.parse("content://downloads/my_downloads");

    private final ContentResolver contentResolver;

    private final ContentObserver observer;
    /**
     * Used as a concurrent set: only the keys matter, and each value is this dispatcher. A
     * concurrent map lets the observer iterate on the handler thread while addListener and
     * removeListener change it.
     */
    private final ConcurrentHashMap<DownloadListener, Object> listeners;
    private final ErrorLogger errorReporter;

    /**
     * Double-checked lazy singleton. Its dependencies come from the application injector, so every
     * caller shares one observer and one listener set.
     */
    public static final DownloadProgressDispatcher getInstance(InjectionContext injectionContext, Object o) {
        if (instance == null) {
            synchronized (DownloadProgressDispatcher.class) {
                PooledInjectionContext poolInjectionContext = PooledInjectionContext.obtain(
                    instance,
                    injectionContext
                );

                if (poolInjectionContext != null) {
                    try {
                        InjectionContext appContext = injectionContext.getApplicationInjector();
                        instance = new DownloadProgressDispatcher(
                            SystemServiceModule.getContentResolver(
                                appContext
                            ),
                            ExecutorsModule.getUiHandler(
                                appContext
                            ),
                            ErrorReportingModule.getErrorLogger(
                                appContext
                            )
                        );
                    } finally {
                        // Released in finally so the pooled context is returned even when building
                        // the dispatcher throws.
                        poolInjectionContext.release();
                    }
                }
            }
        }

        return instance;
    }

    public DownloadProgressDispatcher(ContentResolver contentResolver,
                                      Handler downloadObserverHandler,
                                      ErrorLogger errorReporter) {
        this.contentResolver = contentResolver;
        this.errorReporter = errorReporter;

        observer = new DownloadObserver(downloadObserverHandler);
        listeners = new ConcurrentHashMap<DownloadListener, Object>();
    }

    /**
     * Adds a listener for the download progress events. The listener must be
     * removed once it is not needed any more to release the unused resources.
     * The method is synchronized to prevent certain races in start/stop progress
     * tracking.
     */
    public synchronized void addListener(
            DownloadListener listener) {
        if (DebugLogger.isLoggable(2)) {
            DebugLogger.verbose(TAG, "addListener(): %s", describeListener(listener));
        }

        // Registration happens only when the set goes from no listeners to one, and before the
        // put, so the observer is registered once however many listeners join.
        if (listeners.isEmpty()) {
            // Descendants are included so per-download URIs such as my_downloads/42 also reach
            // onChange.
            contentResolver.registerContentObserver(DOWNLOADS_URI,
                    true, observer);
            DebugLogger.debug(TAG,
                    "addListener(): started tracking \"%s\"", DOWNLOADS_URI);
        }

        listeners.put(listener, this);
    }

    /**
     * Removes a previously added listener for download progress events.
     * If the listener has not been previously added through the
     * {@link #addListener(DownloadListener)}
     * method, the invocation of this method is ignored.<br/>
     * The method is synchronized to prevent certain races in start/stop progress
     * tracking.
     */
    public synchronized void removeListener(
            DownloadListener listener) {
        if (DebugLogger.isLoggable(2)) {
            DebugLogger.verbose(TAG, "removeListener(): %s",
                    describeListener(listener));
        }

        // With no listeners nothing is registered, so there is nothing to undo.
        if (listeners.isEmpty()) {
            return;
        }

        listeners.remove(listener);
        // Unregister only when the last listener leaves. Removing an unknown listener leaves the
        // set non-empty, and tracking goes on.
        if (listeners.isEmpty()) {
            contentResolver.unregisterContentObserver(observer);
            DebugLogger.debug(TAG, "removeListener(): stopped tracking \"%s\"",
                    DOWNLOADS_URI);
        }
    }

    /**
     * Build a pretty listener description which uniquely identifies an instance
     * using the package/name information.
     */
    private static String describeListener(
            DownloadListener listener) {
        // For example "MyListener-12345678". The identity hash tells apart instances of the same
        // class.
        return listener.getClass().getName() + "-"
                + System.identityHashCode(listener);
    }

    /**
     * Tries to parse a download id from the last path segment of the provided
     * change URI. If download id cannot be parsed, this method returns
     * {@link Optional#e()}
     * @param uri the uri on which a change event has been notified.
     * @return a parsed download id or {@link Optional#e()}
     *         if cannot be parsed.
     */
    Optional<Long> parseDownloadId(Uri uri) {
        String idString = uri.getLastPathSegment();
        if (idString == null) {
            return Optional.absent();
        }

        try {
            return Optional.of(Long.parseLong(idString));
        } catch (NumberFormatException e) {
            return Optional.absent();
        }
    }

    /**
     * An object observing changes on downloads.
     */
    private class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // This callback carries no URI, so it reaches the null-URI warning below and no
            // listener is notified.
            onChange(selfChange, null);
        }

        /**
         * Notifies the listeners of the download whose id is the last path
         * segment of the changed URI.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DebugLogger.verbose(TAG, "onChange: %s", uri);

            if (uri == null) {
                errorReporter.logWarning("AndroidDownloadProgressDispatcher_CHANGE_NO_URI",
                        "Unexpected null uri onChange().");
                return;
            }

            Optional<Long> idOptional = parseDownloadId(uri);
            if (!idOptional.isPresent()) {
                // No download id in the uri
                return;
            }

            long id = idOptional.get();

            // Iteration is weakly consistent. Listeners added or removed during dispatch may or
            // may not be called, and no ConcurrentModificationException is thrown. A listener that
            // throws stops the rest.
            for (DownloadListener listener : ((AbstractMap<DownloadListener, Object>) listeners).keySet()) {
                listener.onProgress(id);
            }
        }
    }
}
