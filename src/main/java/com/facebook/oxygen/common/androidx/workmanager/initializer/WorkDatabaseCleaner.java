/*
 * Deletes every row of the WorkSpec table in WorkManager's database file, ignores any failure, and
 * closes the database whenever it was opened.
 */
package com.facebook.oxygen.common.androidx.workmanager.initializer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Cleans the database used by Work Manager.
 */
public class WorkDatabaseCleaner {
    @SuppressLint("CatchGeneralException")
    public static void clearWorkDatabase(Context context) {
        SQLiteDatabase database = null;
        try {
            // With flags 0 the file is opened for reading and writing but is not created, so a
            // missing database throws and the catch below swallows it.
            database = SQLiteDatabase.openDatabase(
                    context.getDatabasePath("androidx.work.workdb")
                            .getPath(),
                    null, 0);
            database.execSQL("delete from WorkSpec");
        } catch (Exception ignored) {
            // if we can't open/delete the DB, continue
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }
}
