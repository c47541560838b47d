/*
 * Talks to the in-process download provider through the ContentResolver. enqueue writes a download
 * row plus its header rows and then hands the row to DownloadDispatcher. query reads rows back
 * through DownloadInfoReader and rebuilds them as a MatrixCursor with DownloadManager-style status
 * and reason codes. remove and delete cancel through the dispatcher before touching the row. The
 * three nested builder classes carry request options into these calls.
 */
package com.facebook.oxygen.common.downloadmanager.client;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadDispatcher;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfo;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfoReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the in-process download manager, shaped like Android's DownloadManager: enqueue
 * stores a row and dispatches it, query answers with DownloadManager's public columns, status and
 * reason codes.
 */
public class DownloadManagerWrapper {
    /**
     * The column order must match the order of the values in each addRow call in query.
     */
    private static final String[] COLUMNS = {
        "id", "download_status", "reason", "download_uri", "local_uri", "network_allow_metered",
        "network_allow_roaming", "total_size", "bytes_so_far", "last_modified_timestamp"
    };

    private final Context context;

    public DownloadManagerWrapper(Context context) {
        this.context = context;
    }

    public long enqueue(DownloadEnqueueRequest request) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("download_uri", request.uri.toString());
        // The destination is stored only as a file name hint.
        values.put("local_file_name_hint", request.destinationUri.toString());
        values.put("network_allow_metered", request.allowedOverMetered ? 1 : 0);
        values.put("network_allow_roaming", request.allowedOverRoaming ? 1 : 0);
        values.put("download_status", DownloadContract.Status.PENDING);
        values.put("download_control", DownloadContract.Control.RUN);
        // The time is stored in milliseconds since the epoch.
        values.put("last_modified", System.currentTimeMillis());
        // parseId reads the trailing id of the uri that the insert returns.
        long id = ContentUris.parseId(resolver.insert(DownloadContract.DownloadsTable.CONTENT_URI, values));
        Uri headersUri = headersUri(id);
        // Each pair becomes its own row under /downloads/<id>/headers, in the order it was added.
        // Repeated header names are all kept.
        for (String[] header : request.headers) {
            ContentValues headerValues = new ContentValues();
            headerValues.put("header", header[0]);
            headerValues.put("value", header[1]);
            resolver.insert(headersUri, headerValues);
        }
        // Scheduling comes last, after the row and all of its headers are stored.
        DownloadDispatcher.schedule(context, DownloadInfoReader.loadDownloadInfo(context, id));
        return id;
    }

    /** Rows marked deleted are left out. */
    public Cursor query(DownloadQueryRequest request) {
        // The default id of 0 selects the whole table; a positive id selects that one row.
        Uri uri = request.downloadId > 0
                ? ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, request.downloadId)
                : DownloadContract.DownloadsTable.CONTENT_URI;
        // Rows come back ordered by id, and any row with a nonzero deleted flag is filtered out.
        Cursor rows = context.getContentResolver().query(uri, null, "deleted = ?", new String[] {"0"}, "id");
        // When the resolver gives no cursor, the caller gets null rather than an empty cursor.
        if (rows == null) {
            return null;
        }
        MatrixCursor result = new MatrixCursor(COLUMNS);
        try {
            // The reader works on the shared cursor, so each readDownloadInfo call reads the row
            // the loop has just moved to.
            DownloadInfoReader reader = new DownloadInfoReader(context.getContentResolver(), rows);
            while (rows.moveToNext()) {
                DownloadInfo info = reader.readDownloadInfo();
                // Status and reason both come from the one internal status. For example, 195 gives
                // STATUS_PAUSED with PAUSED_WAITING_FOR_NETWORK, and 200 gives STATUS_SUCCESSFUL
                // with reason 0.
                result.addRow(new Object[] {
                    info.getId(),
                    translateStatus(info.getStatus()),
                    translateReason(info.getStatus()),
                    info.getUri(),
                    info.getLocalFileName() != null ? info.getLocalFileNameHint() : null,
                    info.getAllowMetered(),
                    info.isAllowRoaming() ? 1 : 0,
                    info.getTotalBytes(),
                    info.getCurrentBytes(),
                    info.getLastModified()
                });
            }
        } finally {
            // The source cursor is closed even if reading a row throws.
            rows.close();
        }
        // The notification uri is the whole table, so a change to any download notifies observers
        // of this cursor.
        result.setNotificationUri(context.getContentResolver(), DownloadContract.DownloadsTable.CONTENT_URI);
        return result;
    }

    /**
     * Stops the download and marks its row deleted; DownloadIdleService removes the file and row
     * later. Hidden rows (already marked deleted) are matched only with includeHidden. A zero
     * status filter matches every status.
     */
    public boolean remove(DownloadRemoveRequest request) {
        Uri uri = ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, request.downloadId);
        DownloadInfo info = DownloadInfoReader.loadDownloadInfo(context, request.downloadId);
        // The filter tests translated DownloadManager status bits. For example, a filter of
        // STATUS_SUCCESSFUL|STATUS_FAILED (8|16 = 24) matches a SUCCESS row, because 24 & 8 is
        // nonzero, but not a RUNNING row, because 24 & 2 is 0.
        if (info == null
                || (info.isDeleted() && !request.includeHidden)
                || (request.statusFilter != 0
                    && (request.statusFilter & translateStatus(info.getStatus())) == 0)) {
            return false;
        }
        // The dispatcher stops the download before the row is marked, so no further progress is
        // written on top of the cancel.
        DownloadDispatcher.cancel(context, info);
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // CANCELED (490) is not among the translateStatus cases, so later status filters treat
        // this row as STATUS_FAILED.
        values.put("download_status", DownloadContract.Status.CANCELED);
        // The result is true only if the provider reports that at least one row changed.
        return context.getContentResolver().update(uri, values, null, null) > 0;
    }

    /**
     * Allows or forbids metered networks for the download; false when there is no such row. A
     * download held for its network is dispatched again under the new limits.
     */
    public boolean updateNetworkRestriction(long id, boolean allowMetered) {
        ContentValues values = new ContentValues();
        values.put("network_allow_metered", allowMetered ? 1 : 0);
        Uri uri = ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, id);
        boolean updated = context.getContentResolver().update(uri, values, null, null) > 0;
        // Held downloads are resumed even when no row was updated, so the result only reports the
        // update.
        DownloadDispatcher.resumeHeld(context);
        return updated;
    }

    /** Removes the row and its file at once. */
    public void delete(long id) {
        DownloadInfo info = DownloadInfoReader.loadDownloadInfo(context, id);
        // A missing row is a no-op: no cancel and no file removal.
        if (info == null) {
            return;
        }
        DownloadDispatcher.cancel(context, info);
        if (info.getLocalFileName() != null) {
            // The file is removed only when a local file name is known, and the result of
            // File.delete is ignored.
            new java.io.File(info.getLocalFileName()).delete();
        }
        // The row is deleted through the uri the row itself carries.
        context.getContentResolver().delete(info.getContentUri(), null, null);
    }

    private static Uri headersUri(long id) {
        return ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, id)
                .buildUpon()
                .appendPath("headers")
                .build();
    }

    /**
     * The DownloadManager status values are single bits, which is what lets remove test them
     * against a filter mask. For example, 196 gives STATUS_PAUSED (4). Any code not listed, such
     * as 490 or 404, gives STATUS_FAILED.
     */
    private static int translateStatus(int status) {
        switch (status) {
            case DownloadContract.Status.PENDING:
                return DownloadManager.STATUS_PENDING;
            case DownloadContract.Status.RUNNING:
                return DownloadManager.STATUS_RUNNING;
            case DownloadContract.Status.PAUSED_BY_APP:
            case DownloadContract.Status.WAITING_TO_RETRY:
            case DownloadContract.Status.WAITING_FOR_NETWORK:
            case DownloadContract.Status.QUEUED_FOR_WIFI:
                return DownloadManager.STATUS_PAUSED;
            case DownloadContract.Status.SUCCESS:
                return DownloadManager.STATUS_SUCCESSFUL;
            default:
                return DownloadManager.STATUS_FAILED;
        }
    }

    /**
     * A pause reason or an error reason is given only for the codes listed. For example, 198 gives
     * ERROR_INSUFFICIENT_SPACE, while 190 and 192 fall through to the default and give 0.
     */
    private static int translateReason(int status) {
        switch (status) {
            case DownloadContract.Status.WAITING_TO_RETRY:
                return DownloadManager.PAUSED_WAITING_TO_RETRY;
            case DownloadContract.Status.WAITING_FOR_NETWORK:
                return DownloadManager.PAUSED_WAITING_FOR_NETWORK;
            case DownloadContract.Status.QUEUED_FOR_WIFI:
                return DownloadManager.PAUSED_QUEUED_FOR_WIFI;
            case DownloadContract.Status.PAUSED_BY_APP:
                return DownloadManager.PAUSED_UNKNOWN;
            case DownloadContract.Status.INSUFFICIENT_SPACE_ERROR:
                return DownloadManager.ERROR_INSUFFICIENT_SPACE;
            case DownloadContract.Status.DEVICE_NOT_FOUND_ERROR:
                return DownloadManager.ERROR_DEVICE_NOT_FOUND;
            case DownloadContract.Status.FILE_ERROR:
                return DownloadManager.ERROR_FILE_ERROR;
            case DownloadContract.Status.HTTP_DATA_ERROR:
                return DownloadManager.ERROR_HTTP_DATA_ERROR;
            case DownloadContract.Status.TOO_MANY_REDIRECTS:
                return DownloadManager.ERROR_TOO_MANY_REDIRECTS;
            default:
                // Failed HTTP answers keep their code, as in DownloadManager.
                return status >= 400 && status < 600 ? status : 0;
        }
    }

    /**
     * A chained builder that enqueue reads directly. Only the source uri is required.
     */
    public static class DownloadEnqueueRequest {
        private final Uri uri;
        private Uri destinationUri;
        /**
         * Both network permissions default to allowed, so metered and roaming use must be
         * forbidden explicitly.
         */
        private boolean allowedOverMetered = true;
        private boolean allowedOverRoaming = true;
        private final List<String[]> headers = new ArrayList<>();

        public DownloadEnqueueRequest(Uri uri) {
            this.uri = uri;
        }

        /** A file uri; the download is written to its path. */
        public DownloadEnqueueRequest setDestinationUri(Uri destinationUri) {
            this.destinationUri = destinationUri;
            return this;
        }

        public DownloadEnqueueRequest setAllowedOverMetered(boolean allowed) {
            this.allowedOverMetered = allowed;
            return this;
        }

        public DownloadEnqueueRequest setAllowedOverRoaming(boolean allowed) {
            this.allowedOverRoaming = allowed;
            return this;
        }

        public DownloadEnqueueRequest addRequestHeader(String header, String value) {
            headers.add(new String[] {header, value});
            return this;
        }
    }

    public static class DownloadQueryRequest {
        /**
         * Zero, the default, makes query return every download that is not deleted.
         */
        private long downloadId;

        /** Without it, the query answers every download. */
        public DownloadQueryRequest setDownloadId(long downloadId) {
            this.downloadId = downloadId;
            return this;
        }
    }

    public static class DownloadRemoveRequest {
        private final long downloadId;
        /**
         * Zero, the default, matches any status.
         */
        private int statusFilter;
        /**
         * By default, rows already marked deleted are not matched, so removing the same download
         * twice returns false the second time.
         */
        private boolean includeHidden;

        public DownloadRemoveRequest(long downloadId) {
            this.downloadId = downloadId;
        }

        /** DownloadManager.STATUS_* flags. */
        public DownloadRemoveRequest setStatusFilter(int statusFilter) {
            this.statusFilter = statusFilter;
            return this;
        }

        public DownloadRemoveRequest setIncludeHidden(boolean includeHidden) {
            this.includeHidden = includeHidden;
            return this;
        }
    }
}
