/*
 * The provider keeps one SQLite database, opened through DownloadDatabaseHelper, and maps three
 * uri shapes onto the downloads and request_headers tables. Each operation matches the uri, runs
 * the matching SQL and notifies observers. Inserts of downloads rows and deletes notify the table
 * uri, while updates notify the uri that was passed in. An id uri narrows any caller selection by
 * ANDing it with the id, and the id goes first in the arguments. A uri that matches no shape, or
 * an operation that a shape does not support, throws IllegalArgumentException.
 */
package com.facebook.oxygen.common.downloadmanager.impl;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.impl.database.DownloadDatabaseHelper;
import com.facebook.oxygen.common.provider.AbstractContentProvider;

/**
 * Holds the downloads and request_headers tables of the in-process download manager. Only this
 * process may call it (the AbstractContentProvider default).
 */
public class DownloadProvider extends AbstractContentProvider {
    /**
     * These are the codes uriMatcher returns. "#" matches only a numeric segment, so
     * getPathSegments().get(1) below is the download id: "downloads/5/headers" gives the segments
     * downloads, 5, headers.
     */
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;
    private static final int DOWNLOAD_HEADERS = 3;

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onInitialize; every operation opens its database through it.
     */
    private DownloadDatabaseHelper databaseHelper;

    @Override
    protected void onInitialize() {
        uriMatcher.addURI(DownloadContract.AUTHORITY, "downloads", DOWNLOADS);
        uriMatcher.addURI(DownloadContract.AUTHORITY, "downloads/#", DOWNLOAD_ID);
        uriMatcher.addURI(DownloadContract.AUTHORITY, "downloads/#/headers", DOWNLOAD_HEADERS);
        databaseHelper = new DownloadDatabaseHelper(getContext());
    }

    @Override
    protected Cursor queryInternal(
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case DOWNLOADS:
                cursor = db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DOWNLOAD_ID:
                // For "downloads/5" with selection "deleted = ?" and args {"1"}, this runs "id = ?
                // AND (deleted = ?)" with {"5", "1"}.
                cursor = db.query("downloads", projection, whereId(selection),
                        withId(uri.getPathSegments().get(1), selectionArgs), null, null, sortOrder);
                break;
            case DOWNLOAD_HEADERS:
                // The caller's selection and arguments are ignored here; the query returns every
                // header row of the download in the uri.
                cursor = db.query("request_headers", projection, "download_id = ?",
                        new String[] {uri.getPathSegments().get(1)}, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // The cursor registers the exact uri the caller queried, so changes notified for that uri
        // reach the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected Uri insertInternal(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case DOWNLOADS:
                // insertOrThrow throws SQLException on a failed insert instead of returning -1, so
                // the uri built below always carries a real row id.
                long id = db.insertOrThrow("downloads", null, values);
                notifyChange();
                return ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, id);
            case DOWNLOAD_HEADERS:
                // The values are copied so the caller's ContentValues is left unchanged. The
                // download id taken from the uri overwrites any download_id the caller passed. A
                // header insert sends no change notification.
                ContentValues header = new ContentValues(values);
                header.put("download_id", Long.parseLong(uri.getPathSegments().get(1)));
                long headerId = db.insertOrThrow("request_headers", null, header);
                return ContentUris.withAppendedId(uri, headerId);
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    protected int updateInternal(
            Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case DOWNLOADS:
                // A whole-table update applies the caller's selection alone; a null selection
                // updates every row.
                count = db.update("downloads", values, selection, selectionArgs);
                break;
            case DOWNLOAD_ID:
                count = db.update("downloads", values, whereId(selection),
                        withId(uri.getPathSegments().get(1), selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // Nothing is notified when no row matched, so an update of a missing or filtered-out row
        // stays silent.
        if (count > 0) {
            // The changed row's own uri, so observers learn which download changed.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Removes the row and its request headers. */
    @Override
    protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        // Only single rows can be deleted; the table uri and the headers uri both throw.
        if (uriMatcher.match(uri) != DOWNLOAD_ID) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        String id = uri.getPathSegments().get(1);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = db.delete("downloads", whereId(selection), withId(id, selectionArgs));
        if (count > 0) {
            // Headers are removed only after the downloads row really went, so a selection that
            // excluded the row also leaves its headers in place.
            db.delete("request_headers", "download_id = ?", new String[] {id});
            notifyChange();
        }
        return count;
    }

    @Override
    protected String getTypeInternal(Uri uri) {
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(DownloadContract.DownloadsTable.CONTENT_URI, null);
    }

    private static String whereId(String selection) {
        // The parentheses keep an OR in the caller's selection from escaping the id test: "a OR b"
        // becomes "id = ? AND (a OR b)".
        return selection == null ? "id = ?" : "id = ? AND (" + selection + ")";
    }

    private static String[] withId(String id, String[] selectionArgs) {
        // Null arguments count as none, so withId("5", null) gives {"5"}. Otherwise the id is put
        // first to match the leading "id = ?" placeholder that whereId adds.
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = id;
        for (int i = 0; i < extra; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }
}
