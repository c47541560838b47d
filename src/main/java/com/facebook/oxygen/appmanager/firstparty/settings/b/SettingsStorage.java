/*
 * Reads and writes Setting rows in the settings table, keyed by name plus package signature. Each
 * call fetches the database through an injected provider, and getInstance builds one process-wide
 * instance bound to a child of the application injector. findSetting and getAllSettings map cursor
 * columns back into Setting objects. saveSettings replaces rows inside one transaction, and
 * clearSettings deletes every row. Unexpected query results are reported through the error logger,
 * and a null cursor is treated as no data.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.b;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public class SettingsStorage {
    /**
     * volatile for the double-checked creation in getInstance.
     */
    private static volatile SettingsStorage sInstance = null;

    /**
     * WHERE clause with two placeholders bound in order to name and then package signature.
     * findSetting and saveSettings both use it, so changing the placeholder order means changing
     * both argument arrays.
     */
    private static final String keySelection =
            "( "
                    + SettingsSchema.TableSchema.ColumnSchema.nameColumn
                    + "= ?)  AND ( "
                    + SettingsSchema.TableSchema.ColumnSchema.packageSignatureColumn
                    + " = ?)";

    public static final SettingsStorage getInstance(InjectionContext injectionContext2, Object obj) {
        if (sInstance == null) {
            synchronized (SettingsStorage.class) {
                // If obtain returns null, nothing is built here and the current sInstance,
                // possibly null, is returned.
                PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(sInstance, injectionContext2);
                if (pooledInjectionContext != null) {
                    try {
                        InjectionContext applicationInjector = injectionContext2.getApplicationInjector();
                        try {
                            // The scope is entered around construction and exited in finally, so a
                            // failing constructor still leaves the injector scope balanced.
                            InjectorRegistry.enterScope(applicationInjector);
                            sInstance = new SettingsStorage(applicationInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledInjectionContext.release();
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Child context of the application injector in which the providers below are resolved; the
     * constructor assigns it before requesting them.
     */
    private InjectionContext scope;

    /**
     * Resolved through get on each call instead of once in the constructor.
     */
    private final Provider<SettingsDatabase> databaseProvider;

    private final Provider<ErrorLogger> errorReporter;

    public SettingsStorage(
            InjectionContext parentContext) {
        this.scope = new InjectionContext(0, parentContext);
        this.databaseProvider = InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_SETTINGS_DATABASE, scope);
        this.errorReporter = InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.ERROR_LOGGER, scope);
    }


    /**
     * Returns the row whose name and package signature match, or absent when the cursor is null or
     * empty. For example, with one stored row a/s, findSetting("a", "s") returns it as a Setting,
     * and with no such row it returns absent. With two matching rows it logs a warning and still
     * returns the first.
     */
    public Optional<Setting> findSetting(String name, String packageSignature) {
        SQLiteDatabase database = databaseProvider.get().getDatabase();

        // The order must match the two placeholders in keySelection: name first, then package
        // signature.
        String args[] = new String[] {name, packageSignature};
        // A null projection selects all columns, so each getColumnIndex lookup below finds its
        // column.
        Cursor cursor =
                database.query(
                        "settings",
                        null,
                        keySelection,
                        args,
                        null,
                        null,
                        null);

        // A null cursor is logged and treated like no match instead of throwing.
        if (cursor == null) {
            errorReporter
                    .get()
                    .logWarning(
                            "FirstPartySettingsStorage_NULL_CURSOR",
                            "Null cursor for query: " + name + "/" + packageSignature);

            return Optional.absent();
        }

        // The finally block closes the cursor on every return and throw path below.
        try {
            if (!cursor.moveToFirst()) {
                return Optional.absent();
            }

            // Indexes are looked up by column name, so reading does not depend on the table's
            // column order.
            int nameIndex = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.nameColumn.getName());
            int sigIndex =
                    cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.packageSignatureColumn.getName());
            int flag1Index = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.flag1Column.getName());
            int flag2Index = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.flag2Column.getName());
            int flag3Index = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.flag3Column.getName());
            int valueIndex = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.valueColumn.getName());
            int enabledIndex = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.enabledColumn.getName());

            String name2 = cursor.getString(nameIndex);
            String packageSig = cursor.getString(sigIndex);
            // Flags are stored as integers; any nonzero value becomes true.
            boolean flag1 = cursor.getInt(flag1Index) != 0;
            boolean flag2 = cursor.getInt(flag2Index) != 0;
            boolean flag3 = cursor.getInt(flag3Index) != 0;
            String value = cursor.getString(valueIndex);
            boolean enabled = cursor.getInt(enabledIndex) != 0;

            // Cross-checks the row against the requested key. A mismatch is logged with both keys
            // and then raised as IllegalStateException, and the finally still closes the cursor.
            if (!name2.equals(name) || !packageSig.equals(packageSignature)) {
                errorReporter
                        .get()
                        .logWarning(
                                "FirstPartySettingsStorage_WRONG_QUERY_RESULT",
                                "Expected: "
                                        + name
                                        + "/"
                                        + packageSignature
                                        + ", actual: "
                                        + name2
                                        + "/"
                                        + packageSig);

                throw new IllegalStateException("Internal error: requested " + name + " but got " + name2);
            }

            Setting result =
                    new Setting(name2, packageSig, flag1, flag2, flag3, value, enabled);

            // Only the first row is returned; extra rows are logged with the total count but do
            // not cause a failure.
            if (cursor.moveToNext()) {
                // This should NEVER HAPPEN
                errorReporter
                        .get()
                        .logWarning(
                                "FirstPartySettingsStorage_MULTIPLE_QUERY_RESULT",
                                "Multiple results: " + name + "/" + packageSignature + "=" + cursor.getCount());
            }

            return Optional.of(result);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every row as a new Setting in cursor order, in a new mutable list owned by the
     * caller; the list is empty for a null cursor or an empty table.
     */
    public List<Setting> getAllSettings() {
        List<Setting> settings = new ArrayList<>();

        SQLiteDatabase database = databaseProvider.get().getDatabase();

        Cursor cursor =
                database.query(
                        "settings",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);

        if (cursor == null) {
            errorReporter
                    .get()
                    .logWarning("FirstPartySettingsStorage_NULL_CURSOR", "Null cursor for full query.");

            return settings;
        }

        try {
            // On an empty table moveToFirst fails, and the empty list is returned before any
            // column is read.
            if (!cursor.moveToFirst()) {
                return settings;
            }

            int nameIndex = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.nameColumn.getName());
            int sigIndex =
                    cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.packageSignatureColumn.getName());
            int flag1Index = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.flag1Column.getName());
            int flag2Index = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.flag2Column.getName());
            int flag3Index = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.flag3Column.getName());
            int valueIndex = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.valueColumn.getName());
            int enabledIndex = cursor.getColumnIndex(SettingsSchema.TableSchema.ColumnSchema.enabledColumn.getName());

            // Reads the current row, then advances; the loop ends when moveToNext reports no more
            // rows, so a table of three rows yields three Settings.
            while (true) {
                String name = cursor.getString(nameIndex);
                String packageSig = cursor.getString(sigIndex);
                boolean flag1 = cursor.getInt(flag1Index) != 0;
                boolean flag2 = cursor.getInt(flag2Index) != 0;
                boolean flag3 = cursor.getInt(flag3Index) != 0;
                String value = cursor.getString(valueIndex);
                boolean enabled = cursor.getInt(enabledIndex) != 0;

                Setting setting =
                        new Setting(name, packageSig, flag1, flag2, flag3, value, enabled);
                settings.add(setting);

                if (!cursor.moveToNext()) {
                    break;
                }
            }

            return settings;
        } finally {
            cursor.close();
        }
    }

    /**
     * Upserts each setting by deleting any row with its key and inserting a fresh one, all in one
     * transaction. synchronized keeps two callers on this instance from interleaving their deletes
     * and inserts. If any insert fails, the method throws before setTransactionSuccessful, so the
     * whole batch is discarded. An empty list commits a transaction with no changes.
     */
    public synchronized void saveSettings(List<Setting> settings) {

        SQLiteDatabase database = databaseProvider.get().getDatabase();
        database.beginTransaction();
        try {
            for (Setting setting :settings) {
                // Deleting first means saving an existing key replaces its row instead of adding a
                // second one; a duplicate key later in the same list likewise replaces the earlier
                // entry.
                database.delete(
                        "settings",
                        keySelection,
                        new String[]{setting.getName(), setting.getPackageSignature()});

                ContentValues contentValues = new ContentValues();
                contentValues.put(SettingsSchema.TableSchema.ColumnSchema.nameColumn.getName(), setting.getName());
                contentValues.put(
                        SettingsSchema.TableSchema.ColumnSchema.packageSignatureColumn.getName(), setting.getPackageSignature());
                // Booleans are written as 1 or 0, matching how the readers decode nonzero as true.
                contentValues.put(SettingsSchema.TableSchema.ColumnSchema.flag1Column.getName(), setting.isFlag1() ? 1 : 0);
                contentValues.put(SettingsSchema.TableSchema.ColumnSchema.flag2Column.getName(), setting.isFlag2() ? 1 : 0);
                contentValues.put(SettingsSchema.TableSchema.ColumnSchema.flag3Column.getName(), setting.isFlag3() ? 1 : 0);
                contentValues.put(SettingsSchema.TableSchema.ColumnSchema.valueColumn.getName(), setting.getValue());
                // Unlike the flags, enabled is passed as a boolean rather than 1 or 0; the readers
                // decode it with getInt, treating nonzero as true.
                contentValues.put(SettingsSchema.TableSchema.ColumnSchema.enabledColumn.getName(), setting.isEnabled());

                // insert returns -1 on error.
                if (database.insert("settings", null, contentValues) < 0) {
                    errorReporter
                            .get()
                            .logWarning(
                                    "FirstPartySettingsStorage_INSERTION_FAILED",
                                    "Failed to insert settings for " + setting.getName() + "/" + setting.getPackageSignature());
                    // Thrown inside the try, so endTransaction in finally runs without the success
                    // mark and the batch is rolled back.
                    throw new IllegalStateException("Failed to update settings.");
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Null where clause and arguments delete every row of the settings table.
     */
    public void clearSettings() {
        SQLiteDatabase database = databaseProvider.get().getDatabase();
        database.delete("settings", null, null);
    }
}
