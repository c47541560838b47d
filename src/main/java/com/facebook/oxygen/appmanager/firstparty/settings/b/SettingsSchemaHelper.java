/*
 * Describes the settings schema at version 3 with the settings table as its only table, and
 * migrates older databases by adding the enabled column.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.b;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

public class SettingsSchemaHelper extends DatabaseSchema {

    public static final SettingsSchemaHelper getInstance(InjectionContext paramInjectionContext) {
        return (SettingsSchemaHelper) com.facebook.inject.InjectorRegistry.getInstance(SettingsBindings.BindingIds.schemaId, paramInjectionContext, null);
    }

    /**
     * Builds a new helper around the SettingsTable resolved from the given context; getInstance
     * instead returns the instance bound to schemaId.
     */
    public static final SettingsSchemaHelper createInstance(InjectionContext paramInjectionContext, Object paramObject) {
        return new SettingsSchemaHelper(SettingsTable.getInstance(paramInjectionContext));
    }

    public SettingsSchemaHelper(SettingsTable table) {
        super("first_party_settings_schema", 3, ImmutableList.of(table));
    }

    /**
     * Any database below version 3 gets the column through the generated add-column SQL, and its
     * DEFAULT 0 fills existing rows; databases at version 3 or later are left as they are.
     */
    @Override
    protected void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
        // The enabled column was added in schema version 3.
        if (paramInt1 < 3)
            paramSQLiteDatabase.execSQL(TableDefinition.getAddColumnSql("settings", SettingsSchema.TableSchema.ColumnSchema.enabledColumn));
    }
}
