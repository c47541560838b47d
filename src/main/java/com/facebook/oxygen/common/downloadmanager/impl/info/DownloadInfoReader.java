/*
 * Turns rows of the downloads provider into DownloadInfo objects. The reader wraps a cursor owned
 * by the caller and reads whichever row that cursor is on, so the caller moves and closes the
 * cursor; loadDownloadInfo does both for a single id. Each read also queries the row's headers
 * sub-URI through the stored ContentResolver, so one row costs two queries.
 */
package com.facebook.oxygen.common.downloadmanager.impl.info;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

public class DownloadInfoReader {

    private ContentResolver resolver;
    private Cursor cursor;

    /**
     * Neither argument is moved or closed here; the cursor has to be positioned on a row before
     * each readDownloadInfo call.
     */
    public DownloadInfoReader(ContentResolver resolver, Cursor cursor) {
        this.resolver = resolver;
        this.cursor = cursor;
    }

    /**
     * Returns null when the provider gives no cursor or no row for the id; otherwise it reads the
     * first row, and the cursor is closed on every path.
     */
    public static DownloadInfo loadDownloadInfo(Context context, long downloadId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, downloadId),
                null,
                null,
                null,
                null);
        if (cursor == null) {
            return null;
        }
        try {
            DownloadInfoReader reader = new DownloadInfoReader(resolver, cursor);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return reader.readDownloadInfo();
        } finally {
            cursor.close();
        }
    }

    /**
     * Every column is looked up by name with getColumnIndexOrThrow, so a cursor whose projection
     * lacks any of them makes this throw IllegalArgumentException.
     */
    public DownloadInfo readDownloadInfo() {
        long id = readLong("id");
        String uri = readString("download_uri");
        String localFileNameHint = readString("local_file_name_hint");
        String localFileName = readString("local_file_name");
        int allowedNetworkTypes = readInt("network_allowed_types");
        int allowMetered = readInt("network_allow_metered");
        // Roaming is true for any nonzero value, while deleted below is true only for exactly 1.
        boolean allowRoaming = readInt("network_allow_roaming") != 0;
        int jobFlags = readInt("download_job_flags");
        int status = readInt("download_status");
        int control = readInt("download_control");
        String userAgent = readString("http_request_useragent");
        String referer = readString("http_request_referer");
        String cookie = readString("http_request_cookie");
        // normalizeMimeType trims and lowercases the type and drops its parameters, so Text/HTML;
        // charset=utf-8 becomes text/html, and null stays null.
        String mimeType = Intent.normalizeMimeType(readString("http_response_mimetype"));
        String etag = readString("http_response_etag");
        int retryAfter = readInt("http_response_retry_after");
        long totalBytes = readLong("http_response_total_bytes");
        long currentBytes = readLong("progress_current_bytes");
        int failedCount = readInt("progress_failed_count");
        long lastModified = readLong("last_modified");
        String errorMessage = readString("progress_error_message");
        boolean deleted = readInt("deleted") == 1;
        // Headers are fetched with the id just read from this row, before the caller moves the
        // cursor on.
        Multimap<String, String> requestHeaders = readRequestHeaders(id);

        // The header multimap is copied into an immutable one, so the DownloadInfo cannot be
        // changed through the reader's map.
        return new DownloadInfo(
                id,
                uri,
                localFileNameHint,
                localFileName,
                allowedNetworkTypes,
                allowMetered,
                allowRoaming,
                jobFlags,
                status,
                control,
                userAgent,
                referer,
                cookie,
                totalBytes,
                mimeType,
                etag,
                retryAfter,
                currentBytes,
                failedCount,
                lastModified,
                errorMessage,
                deleted,
                ImmutableMultimap.copyOf(requestHeaders)
        );
    }

    /**
     * Queries CONTENT_URI/id/headers and collects each header/value pair. A HashMultimap keeps a
     * repeated identical pair only once and does not keep value order; a null cursor gives an
     * empty map.
     */
    public Multimap<String, String> readRequestHeaders(long id) {
        Multimap<String, String> requestHeaders = HashMultimap.create();
        Uri headersUri = DownloadContract.DownloadsTable.CONTENT_URI
                .buildUpon()
                .appendPath(Long.toString(id))
                .appendPath("headers")
                .build();
        Cursor headersCursor = resolver.query(
                headersUri,
                null,
                null,
                null,
                null);
        if (headersCursor == null) {
            return requestHeaders;
        }
        try {
            int headerIndex = headersCursor.getColumnIndexOrThrow("header");
            int valueIndex = headersCursor.getColumnIndexOrThrow("value");
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            headersCursor.moveToFirst();
            while (!headersCursor.isAfterLast()) {
                String header = headersCursor.getString(headerIndex);
                String value = headersCursor.getString(valueIndex);
                requestHeaders.put(header, value);
                headersCursor.moveToNext();
            }
        } finally {
            headersCursor.close();
        }
        return requestHeaders;
    }

    /**
     * Empty strings and SQL NULL both come back as null, so callers cannot tell them apart.
     */
    private String readString(String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        String value = cursor.getString(index);
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * The boxed result is unboxed straight into int fields by readDownloadInfo.
     */
    private Integer readInt(String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getInt(index);
    }

    private Long readLong(String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getLong(index);
    }
}
