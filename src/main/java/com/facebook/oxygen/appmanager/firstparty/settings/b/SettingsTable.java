/*
 * Defines the settings table: its name, its seven columns in declaration order, and the name plus
 * package-signature index, for the database helper to create. Instances come either from the
 * injector through getInstance or freshly from createInstance. SettingsSchemaHelper.createInstance
 * obtains its table through getInstance.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.b;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.google.common.collect.ImmutableList;

public class SettingsTable extends TableDefinition {

    /**
     * Column list in table order; it includes enabledColumn, which SettingsSchemaHelper.onUpgrade
     * also adds to databases older than version 3.
     */
    private static final ImmutableList<ColumnDefinition> columns =
            ImmutableList.of(
                    SettingsSchema.TableSchema.ColumnSchema.nameColumn,
                    SettingsSchema.TableSchema.ColumnSchema.packageSignatureColumn,
                    SettingsSchema.TableSchema.ColumnSchema.flag1Column,
                    SettingsSchema.TableSchema.ColumnSchema.flag2Column,
                    SettingsSchema.TableSchema.ColumnSchema.flag3Column,
                    SettingsSchema.TableSchema.ColumnSchema.valueColumn,
                    SettingsSchema.TableSchema.ColumnSchema.enabledColumn);

    private static final ImmutableList<IndexDefinition> indexes =
            ImmutableList.of(SettingsSchema.TableSchema.table);

    public static final SettingsTable getInstance(InjectionContext paramInjectionContext) {
        return (SettingsTable) com.facebook.inject.InjectorRegistry.getInstance(SettingsBindings.BindingIds.settingsHelperId, paramInjectionContext, null);
    }

    public static final SettingsTable createInstance(InjectionContext paramInjectionContext, Object paramObject) {
        return new SettingsTable();
    }

    /**
     * The table name settings must match the literal used in SettingsStorage queries and in the
     * upgrade SQL.
     */
    public SettingsTable() {
        super("settings", columns, indexes);
    }
}
