package com.facebook.oxygen.appmanager.download.api.catalyst;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.google.common.base.Optional;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class responsible for dispatching download progress notifications to the
 * listeners. It uses provided {@link ContentResolver} to observe changes in
 * the Downloads table.
 */
public class CatalystDownloadProgressDispatcher {
    private static final String TAG = "CatalystDownloadProgressDispatcher";

    public static final String authority = DownloadContract.AUTHORITY;

    public static final Uri downloadsUri = Uri.parse(
            "content://" + authority + "/downloads");

    private final ContentResolver contentResolver;

    private final ContentObserver observer;
    /**
     * Used as a concurrent set: only the keys matter. A concurrent map lets the observer iterate
     * on the handler thread while addListener and removeListener change it.
     */
    private final ConcurrentHashMap<ProgressListener, Object> listeners;
    private final ErrorLogger errorReporter;

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built dispatcher.
     */
    private static volatile CatalystDownloadProgressDispatcher instance = null;

    /**
     * Double-checked lazy singleton built from the application injector, so every caller shares
     * one observer.
     */
    public static final CatalystDownloadProgressDispatcher getInstance(InjectionContext injectionContext, Object o) {
        if (instance == null) {
            synchronized(CatalystDownloadProgressDispatcher.class) {
                PooledInjectionContext poolInjectionContext = PooledInjectionContext.obtain(
                    instance,
                    injectionContext
                );

                if (poolInjectionContext != null) {
                    try {
                        InjectionContext appContext = injectionContext.getApplicationInjector();
                        instance = new CatalystDownloadProgressDispatcher(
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
                        // Released in finally so the pooled context is returned even when
                        // construction throws.
                        poolInjectionContext.release();
                    }
                }
            }
        }

        return instance;
    }

    public CatalystDownloadProgressDispatcher(
            ContentResolver contentResolver,
            Handler downloadObserverHandler,
            ErrorLogger errorReporter) {
        this.contentResolver = contentResolver;
        this.errorReporter = errorReporter;

        observer = new ProgressObserver(downloadObserverHandler);
        listeners = new ConcurrentHashMap<ProgressListener, Object>();
    }

    /**
     * Adds a listener for the download progress events. The listener must be
     * removed once it is not needed any more to release the unused resources.
     * The method is synchronized to prevent certain races in start/stop progress
     * tracking.
     */
    public synchronized void addListener(
            ProgressListener listener) {
        if (DebugLogger.isLoggable(2)) {
            DebugLogger.verbose(TAG, "addListener(): %s", CatalystDownloadProgressDispatcher
                    .describeListener(listener));
        }

        // Register only when the set goes from empty to one listener, and before the put, so the
        // observer is registered once.
        if (listeners.isEmpty()) {
            // Descendants are included so per-download URIs such as downloads/42 also reach
            // onChange.
            contentResolver.registerContentObserver(
                downloadsUri,
                true,
                observer
            );

            DebugLogger.debug(
                TAG,
                "addListener(): started tracking \"%s\"",
                downloadsUri);
        }

        listeners.put(listener, this);
    }

    /**
     * Removes a previously added listener for download progress events.
     * If the listener has not been previously added through the
     * {@link #addListener(ProgressListener)}
     * method, the invocation of this method is ignored.<br/>
     * The method is synchronized to prevent certain races in start/stop progress
     * tracking.
     */
    public synchronized void removeListener(
            ProgressListener listener) {
        if (DebugLogger.isLoggable(2)) {
            DebugLogger.verbose(TAG, "removeListener(): %s", CatalystDownloadProgressDispatcher
                    .describeListener(listener));
        }

        // With no listeners nothing is registered, so there is nothing to undo.
        if (listeners.isEmpty()) {
            return;
        }

        // Unregister only if this call actually removed a listener and it was the last one. An
        // unknown listener changes nothing.
        boolean isRemoved = listeners.remove(listener) != null;
        if (isRemoved && listeners.isEmpty()) {
            contentResolver.unregisterContentObserver(observer);
            DebugLogger.debug(TAG, "removeListener(): stopped tracking \"%s\"",
                    downloadsUri);
        }
    }

    /**
     * Build a pretty listener description which uniquely identifies an instance
     * using the package/name information.
     */
    private static String describeListener(
            ProgressListener listener) {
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
        // For ".../downloads/42" this is "42". For the table URI itself it is "downloads", which
        // does not parse.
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
    private class ProgressObserver extends ContentObserver {
        public ProgressObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // This callback carries no URI, so it reaches the null-URI warning below and notifies
            // no one.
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
                errorReporter.logWarning(Extras.CATEGORY_CHANGE_NO_URI,
                        "Unexpected null uri onChange().");
                return;
            }

            Optional<Long> idOptional = parseDownloadId(uri);
            if (!idOptional.isPresent()) {
                // No download id in the uri
                return;
            }

            long id = idOptional.get();

            // Weakly consistent iteration. Listeners changed during dispatch may or may not be
            // called, and a throwing listener stops the rest.
            for (ProgressListener listener : ((AbstractMap<ProgressListener, Object>) listeners).keySet()) {
                listener.onProgress(id);
            }
        }
    }

    /**
     * Holds analytics key names reportable by this class.
     */
    private final static class Extras {
        /**
         * Resolves to "CatalystDownloadProgressDispatcher_CHANGE_NO_URI".
         */
        private final static String CATEGORY_CHANGE_NO_URI =
                CatalystDownloadProgressDispatcher.TAG + "_CHANGE_NO_URI";

        private Extras() {
        }
    }
}
