/*
 * Creates and migrates the SQLite database behind the downloads provider, at schema version 2. A
 * new database and an upgrade both go through onUpgrade, which applies one step per version in
 * ascending order; step 1 builds the downloads and request_headers tables and step 2 changes
 * nothing.
 */
package com.facebook.oxygen.common.downloadmanager.impl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DownloadDatabaseHelper extends SQLiteOpenHelper {

    public DownloadDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares version 2 with the stored version and calls onCreate or
        // onUpgrade to close the gap.
        super(context, "downloads.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Treats creation as an upgrade from version 0, so steps 1 and 2 both run.
        onUpgrade(db, 0, 2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int currentVersion = oldVersion;
        // The pre-increment starts at oldVersion + 1: oldVersion 1 with newVersion 2 runs only
        // step 2, and oldVersion 0 runs step 1 then step 2.
        while (++currentVersion <= newVersion) {
            upgradeTo(db, currentVersion);
        }
    }

    private void upgradeTo(SQLiteDatabase db, int version) {
        switch (version) {
            case 1:
                createDownloadsTable(db);
                createRequestHeadersTable(db);
                break;

            case 2:
                break;

            default:
                // A version with no case, such as 3 reached through a higher newVersion, aborts
                // the migration.
                throw new IllegalStateException("Don't know how to upgrade to " + version);
        }
    }

    private void createDownloadsTable(SQLiteDatabase db) {
        // Dropping first lets step 1 run over a database that already has the table, replacing the
        // table and its rows.
        db.execSQL("DROP TABLE IF EXISTS downloads");
        // network_allow_roaming defaults to 1 while the other network and job flags default to 0;
        // deleted defaults to 0 and is read as true only when it equals 1.
        db.execSQL("CREATE TABLE downloads(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "app_data TEXT, " +
                "download_uri TEXT, " +
                "local_file_name_hint TEXT, " +
                "local_file_name TEXT, " +
                "network_allowed_types INTEGER NOT NULL DEFAULT 0," +
                "network_allow_metered INTEGER NOT NULL DEFAULT 0," +
                "network_allow_roaming INTEGER NOT NULL DEFAULT 1," +
                "download_job_flags INTEGER NOT NULL DEFAULT 0," +
                "download_status INTEGER, " +
                "download_control INTEGER, " +
                "http_request_useragent TEXT, " +
                "http_request_referer TEXT, " +
                "http_request_cookie TEXT, " +
                "http_response_total_bytes INTEGER, " +
                "http_response_mimetype TEXT, " +
                "http_response_etag TEXT, " +
                "http_response_retry_after INTEGER, " +
                "progress_current_bytes INTEGER, " +
                "progress_failed_count INTEGER, " +
                "progress_error_message TEXT, " +
                "last_modified BIGINT," +
                "deleted INTEGER DEFAULT 0" +
                ");");
    }

    private void createRequestHeadersTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS request_headers");
        // Each header row points to a download through download_id, and several rows may share one
        // download and one header name; there is no foreign key to downloads.
        db.execSQL("CREATE TABLE request_headers(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "download_id INTEGER NOT NULL," +
                "header TEXT NOT NULL," +
                "value TEXT NOT NULL" +
                ");");
    }
}
