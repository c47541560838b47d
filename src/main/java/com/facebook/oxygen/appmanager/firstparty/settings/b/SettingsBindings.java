/*
 * Groups the integer binding keys used to look up the settings database, schema, storage and table
 * from the injector. SettingsSchemaHelper.getInstance uses schemaId and SettingsTable.getInstance
 * uses settingsHelperId.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.b;

public class SettingsBindings extends com.facebook.inject.InjectionModule {
    public static final class BindingIds {
        public static final int databaseId = com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_SETTINGS_DATABASE;
        public static final int schemaId = com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_SETTINGS_SCHEMA;
        public static final int errorReporterId = com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_SETTINGS_STORAGE;
        public static final int settingsHelperId = com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_SETTINGS_TABLE;
    }
}
