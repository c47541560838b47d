/*
 * Declares the column definitions and the package name index that the table definition and the
 * storage queries share, so both use the same column names.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.google.common.collect.ImmutableList;

public class OfflineJobContract {
	public static class Tables {
		public static class Columns {
			public static final ColumnDefinition packageName = new ColumnDefinition("package_name", "TEXT NOT NULL");
			public static final ColumnDefinition stubPackageName = new ColumnDefinition("stub_package_name", "TEXT NOT NULL");
			public static final ColumnDefinition uuid = new ColumnDefinition("uuid", "TEXT NOT NULL");
			/**
			 * Every column is NOT NULL. Booleans are stored as integers, 1 for true and 0 for
			 * false.
			 */
			public static final ColumnDefinition allowMobile = new ColumnDefinition("allow_mobile", "INTEGER NOT NULL");
			public static final ColumnDefinition retryCount = new ColumnDefinition("retry_count", "INTEGER NOT NULL");
		}

		/**
		 * Despite its name, this field is an index definition. The table uses it as its only index
		 * spec.
		 */
		public static IndexDefinition table =
			new IndexDefinition(
				ImmutableList.<ColumnDefinition>of(
					Columns.packageName));
	}
}
