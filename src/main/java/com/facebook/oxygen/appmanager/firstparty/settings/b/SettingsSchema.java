/*
 * Declares the column definitions of the settings table and a two-column index over name and
 * package signature. SettingsTable uses them to create the table, SettingsSchemaHelper to upgrade
 * it, and SettingsStorage to build queries and read cursors.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.b;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.google.common.collect.ImmutableList;

class SettingsSchema {

    public static class TableSchema {

        public static class ColumnSchema {
            /**
             * Name and package signature are both NOT NULL and together make up the lookup key
             * used by SettingsStorage.keySelection.
             */
            public static final ColumnDefinition nameColumn =
                    new ColumnDefinition(FirstPartySettingsUris.Columns.PACKAGE_NAME, "TEXT NOT NULL");
            public static final ColumnDefinition packageSignatureColumn =
                    new ColumnDefinition("package_signature", "TEXT NOT NULL");
            /**
             * The three flags are stored as INTEGER; SettingsStorage writes 1 for true and 0 for
             * false, and reads any nonzero value as true.
             */
            public static final ColumnDefinition flag1Column =
                    new ColumnDefinition(FirstPartySettingsUris.Columns.AUTO_UPDATES_ENABLED, "INTEGER NOT NULL");
            public static final ColumnDefinition flag2Column =
                    new ColumnDefinition(FirstPartySettingsUris.Columns.UPDATE_AVAILABLE_NOTIF, "INTEGER NOT NULL");
            public static final ColumnDefinition flag3Column =
                    new ColumnDefinition(FirstPartySettingsUris.Columns.UPDATE_INSTALLED_NOTIF, "INTEGER NOT NULL");
            /**
             * The only nullable column, matching Setting.defaultValue of null.
             */
            public static final ColumnDefinition valueColumn =
                    new ColumnDefinition(FirstPartySettingsUris.Columns.ROLLOUT_TOKEN, "TEXT");

            /**
             * The default of 0 means rows that existed before the upgrade that adds this column
             * read back with enabled false.
             */
            public static final ColumnDefinition enabledColumn =
                    new ColumnDefinition(
                            FirstPartySettingsUris.Columns.TOS_ACCEPTED, "INTEGER DEFAULT 0 NOT NULL");
        }

        /**
         * Index over name then package signature, the same pair of columns that keySelection
         * filters on.
         */
        public static IndexDefinition table =
                new IndexDefinition(
                        ImmutableList.of(
                                TableSchema.ColumnSchema.nameColumn, TableSchema.ColumnSchema.packageSignatureColumn));
    }
}
