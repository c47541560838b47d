/*
 * Groups the injection binding keys for the offline job classes. The schema and table keys are
 * what those classes' getInstance lookups use.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

import com.facebook.inject.InjectionModule;

/**
 * Dependency Injection module for the classes related to offline APK
 * install jobs.
 */
public class InstallJobModule extends InjectionModule {
	public static final class BindingIds {
		/**
		 * Each key only aliases the matching shared binding key, so the two names always hold the
		 * same value.
		 */
		public static final int databaseKey = com.facebook.bindings.BindingIds.BindingKeys.offlineInstallJobDatabase;
		public static final int schemaKey = com.facebook.bindings.BindingIds.BindingKeys.offlineInstallJobSchema;
		public static final int storageKey = com.facebook.bindings.BindingIds.BindingKeys.offlineInstallJobStorage;
		public static final int tableKey = com.facebook.bindings.BindingIds.BindingKeys.offlineInstallJobTable;
	}
}
