/*
 * Wraps a download-manager client behind builders and query methods. Callers use an
 * EnqueueRequestBuilder to start a download and a DownloadQuery to remove a download or change its
 * network restriction. The query methods turn cursor rows into DownloadInfo objects. Every
 * dependency is a Provider bound to a scope created in the constructor, and get() is called at
 * each use. Request objects come from the bound RequestFactory and are passed to the wrapper's
 * enqueue, remove or update calls. A null cursor is logged and counted, an empty one is only
 * counted, and neither throws.
 */
package com.facebook.oxygen.appmanager.download.api.catalyst;

import android.database.Cursor;
import android.net.Uri;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.download.api.request.DownloadRequest;
import com.facebook.oxygen.common.downloadmanager.client.DownloadManagerWrapper;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A proxy to download manager hiding the interactions with the actual
 * implementation.
 */
public class CatalystDownloadManager {
    /**
     * get() is called at each use rather than once here; every query, enqueue, delete, remove and
     * update goes through this wrapper.
     */
    private final Provider<DownloadManagerWrapper> downloadManager;
    private final Provider<ErrorLogger> errorReporter;
    private final Provider<CountersStore> analyticsLogger;
    /**
     * Supplies the request objects used by enqueue and by DownloadQuery.execute.
     */
    private final Provider<RequestFactory> requestFactory;

    /**
     * Enters the given context's scope only for the constructor call. The finally block exits it
     * even if construction throws, so the scope never stays entered. Each call returns a new
     * instance.
     */
    public static final CatalystDownloadManager getInstance(InjectionContext injectionContext, Object o) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new CatalystDownloadManager(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public CatalystDownloadManager(InjectionContext context) {
        // providerScope must be set before the four lookups below, since each provider is resolved
        // against it.
        this.providerScope = new InjectionContext(0, context);
        this.downloadManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOWNLOAD_MANAGER_WRAPPER, this.providerScope);
        this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.providerScope);
        this.analyticsLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, this.providerScope);
        this.requestFactory = InjectorRegistry.getProvider(BindingIds.BindingKeys.requestFactory, this.providerScope);
    }

    public EnqueueRequestBuilder newEnqueueBuilder() {
        return new EnqueueRequestBuilder();
    }

    /**
     * Returns a DownloadQuery for the id. Its constructor throws IllegalArgumentException for ids
     * of zero or below, such as 0 or -1.
     */
    public DownloadQuery newRemoveBuilder(long id) {
        return new DownloadQuery(id);
    }

    /**
     * Deletes directly by id with no filters, unlike DownloadQuery.execute, which also sends a
     * status filter and a hidden flag.
     */
    public void removeDownload(long id) {
        downloadManager.get().delete(id);
    }

    /**
     * Looks up one download by id and reads only the first row. A null cursor logs a warning that
     * includes the id and bumps the null_cursor counter. A cursor with no rows bumps only the
     * empty_cursor counter. Either way the result is absent.
     */
    public Optional<DownloadInfo> queryDownload(long downloadId) {
        DownloadManagerWrapper.DownloadQueryRequest query = new DownloadManagerWrapper.DownloadQueryRequest();
        query.setDownloadId(downloadId);

        Cursor cursor = downloadManager.get().query(query);
        if (cursor == null) {
            errorReporter.get().logWarning(
                Extras.CATEGORY_NULL_CURSOR,
                "Cursor is null for " + downloadId);
            analyticsLogger.get().incrementCounter("/in_process_download_manager/missing_download/null_cursor");

            return Optional.absent();
        }

        try {
            if (cursor.moveToFirst()) {
                return Optional.of(readDownloadInfo(cursor));
            } else {
                analyticsLogger.get().incrementCounter("/in_process_download_manager/missing_download/empty_cursor");

                return Optional.absent();
            }
        } finally {
            // Closed in finally so the cursor is released even when readDownloadInfo throws.
            cursor.close();
        }
    }

    /**
     * Queries with no download id set and converts every row of the returned cursor. A null cursor
     * and an empty cursor both give an empty list. Only the warning and the counters tell the two
     * cases apart, not the return value.
     */
    public List<DownloadInfo> queryAllDownloads() {
        List<DownloadInfo> downloads = new ArrayList();
        DownloadManagerWrapper.DownloadQueryRequest query = new DownloadManagerWrapper.DownloadQueryRequest();

        Cursor cursor = downloadManager.get().query(query);
        if (cursor == null) {
            errorReporter.get().logWarning(
                    Extras.CATEGORY_NULL_CURSOR,
                "Cursor is null."
            );
            analyticsLogger.get().incrementCounter(
                "/in_process_download_manager/missing_download/null_cursor"
            );

            return downloads;
        }

        try {
            if (cursor.moveToFirst()) {
              // A do-while is used because moveToFirst already placed the cursor on row one; a
              // plain while on moveToNext would skip that row.
              do {
                downloads.add(readDownloadInfo(cursor));
              } while (cursor.moveToNext());
            } else {
              analyticsLogger.get().incrementCounter(
                  "/in_process_download_manager/missing_download/empty_cursor");
            }
        } finally {
            cursor.close();
        }

        return downloads;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must have positioned the cursor
     * on a row first. Column indexes are looked up again on every call.
     */
    private DownloadInfo readDownloadInfo(Cursor cursor) {
        Preconditions.checkNotNull(cursor);

        int statusFlagIndex = cursor.getColumnIndex("download_status");
        int reasonColumnIndex = cursor.getColumnIndex("reason");
        int uriIndex = cursor.getColumnIndex("download_uri");
        int localUriIndex = cursor.getColumnIndex("local_uri");
        int idColumnIndex = cursor.getColumnIndex("id");
        int allowedOverMeteredIndex = cursor.getColumnIndex("network_allow_metered");
        int allowedOverRoamingIndex = cursor.getColumnIndex("network_allow_roaming");
        int totalSizeIndex = cursor.getColumnIndex("total_size");
        int bytesSoFarIndex = cursor.getColumnIndex("bytes_so_far");
        int lastModifiedIndex = cursor.getColumnIndex("last_modified_timestamp");

        long id = cursor.getLong(idColumnIndex);
        int status = cursor.getInt(statusFlagIndex);
        int reason = cursor.getInt(reasonColumnIndex);
        String uri = cursor.getString(uriIndex);
        String localUri = cursor.getString(localUriIndex);
        int allowedOverMetered = cursor.getInt(allowedOverMeteredIndex);
        // Any positive stored value counts as allowed: 1 or 2 give true and 0 gives false. The
        // metered value, by contrast, is passed on as the raw int.
        boolean allowedOverRoaming = cursor.getInt(allowedOverRoamingIndex) > 0;
        long totalSize = cursor.getLong(totalSizeIndex);
        long bytesSoFar = cursor.getLong(bytesSoFarIndex);
        long lastModifiedIndexValue = cursor.getLong(lastModifiedIndex);

        // A null local_uri column becomes Optional.absent().
        return new DownloadInfo(
                id,
                status,
                reason,
                uri,
                Optional.fromNullable(localUri),
                allowedOverMetered,
                allowedOverRoaming,
                totalSize,
                bytesSoFar,
                lastModifiedIndexValue);
    }

    /**
     * Collects the parameters of one download and submits them in enqueue. The *2 setters return
     * this builder type for chaining, and the DownloadRequest overrides below delegate to them.
     */
    public class EnqueueRequestBuilder implements DownloadRequest {
        private Uri remoteUri;
        private Uri localUri;
        /**
         * Both network flags are false if their setters are never called.
         */
        private boolean allowedOverMetered;
        private boolean allowedOverRoaming;
        /**
         * A set multimap, so one header can carry several values, but adding an identical
         * header-value pair twice keeps only one copy.
         */
        private final SetMultimap<String, String> requestHeaders =
            HashMultimap.create();

        /**
         * Adds an HTTP header-value pair to the request headers.
         */
        public EnqueueRequestBuilder addHeader2(
                String header,
                String value) {
            requestHeaders.put(header, value);

            return this;
        }

        /**
         * Sets a fully-qualified uri for the download request.
         */
        @Override
        public DownloadRequest setRemoteUri(Uri fullyQualifiedUri) {
            this.remoteUri = fullyQualifiedUri;

            return this;
        }

        /**
         * Sets the local uri where the download will be saved.
         */
        public EnqueueRequestBuilder setLocalUri2(
                Uri localUri) {
            this.localUri = localUri;

            return this;
        }

        /**
         * Sets if the download can happen over a metered connection.
         */
        public EnqueueRequestBuilder setAllowedOverMetered2(
                boolean allowed) {
            this.allowedOverMetered = allowed;

            return this;
        }

        /**
         * Sets if the download can happen over a roaming connection.
         */
        public EnqueueRequestBuilder setAllowedOverRoaming2(
                boolean allowed) {
            this.allowedOverRoaming = allowed;

            return this;
        }

        /**
         * Adds the download request to the queue.
         */
        @Override
        public long enqueue() {
            // Both URIs must be set first; a missing one throws IllegalStateException before any
            // request is built.
            Preconditions.checkState(remoteUri != null,
                    "Remote URI not specified.");

            Preconditions.checkState(localUri != null,
                    "Local URI not specified.");

            // The request is built from the builder's fields as they are at this call, so setters
            // called later affect only later enqueue calls.
            DownloadManagerWrapper.DownloadEnqueueRequest builder =
                requestFactory.get().createRequest(remoteUri);
            builder.setDestinationUri(localUri);
            builder.setAllowedOverRoaming(allowedOverRoaming);
            builder.setAllowedOverMetered(allowedOverMetered);

            // Each value of a multi-valued header is added as its own header entry.
            for (Map.Entry<String, String> pair : requestHeaders.entries()) {
                builder.addRequestHeader(pair.getKey(), pair.getValue());
            }

            // Returns the id the wrapper assigns, which is the id that queryDownload,
            // removeDownload and newRemoveBuilder take.
            return downloadManager.get().enqueue(builder);
        }

      @Override
      public DownloadRequest addHeader(String header, String value) {
          return addHeader2(header, value);
      }

      @Override
      public DownloadRequest setLocalUri(Uri uri) {
          return setLocalUri2(uri);
      }

      @Override
      public DownloadRequest setAllowedOverRoaming(boolean flag) {
          return setAllowedOverRoaming2(flag);
      }

      @Override
      public DownloadRequest setAllowedOverMetered(boolean flag) {
          return setAllowedOverMetered2(flag);
      }
    }

    /**
     * Targets one download id. Configure it with the setters, then call execute to remove the
     * download or update to change its network restriction.
     */
    public class DownloadQuery {
        private final long downloadId;
        /**
         * Unless their setters are called, these stay 0 and false and are passed to the remove
         * request as they are.
         */
        private int statusFilter;
        private boolean includeHidden;

        public DownloadQuery(long downloadId) {
            Preconditions.checkArgument(downloadId > 0, "Invalid download id " + downloadId);

            this.downloadId = downloadId;
        }

        public DownloadQuery setIncludeHidden(boolean includeHidden) {
            this.includeHidden = includeHidden;

            return this;
        }

        public DownloadQuery setStatusFilter(int statusFlags) {
            this.statusFilter = statusFlags;

            return this;
        }

        /**
         * Builds a remove request for the id through the request factory, applies the status
         * filter and hidden flag, and returns the wrapper's boolean result.
         */
        public boolean execute() {
            DownloadManagerWrapper.DownloadRemoveRequest builder = requestFactory
                .get()
                .createQuery(downloadId);
            builder.setStatusFilter(statusFilter);
            builder.setIncludeHidden(includeHidden);

            return downloadManager.get().remove(builder);
        }

        private int refundReason;
        private boolean allowed;

        /** Why the restriction changes: 0 none, 1 user consent, 2 zero rating. */
        public DownloadQuery setRefundReason(int refundReason) {
            this.refundReason = refundReason;

            return this;
        }

        public DownloadQuery setAllowed(boolean allowed) {
            this.allowed = allowed;

            return this;
        }

        /** Lets the download use metered networks, or stops it from doing so. */
        public boolean update() {
            // Passes only the id and the allowed flag; allowed is false unless setAllowed(true)
            // was called first.
            return downloadManager.get().updateNetworkRestriction(downloadId, allowed);
        }
    }

    /**
     * A collection of analytics keys relevant to this class.
     */
    final static class Extras {
        /**
         * Category for the warning logged when the wrapper returns a null cursor, shared by
         * queryDownload and queryAllDownloads.
         */
        private final static String CATEGORY_NULL_CURSOR = "CatalystDownloadManager_CATEGORY_NULL_CURSOR";

        private Extras() {
            // Not used
        }
    }

    /**
     * Child context created in the constructor; all four providers resolve against it.
     */
    private InjectionContext providerScope;
}
