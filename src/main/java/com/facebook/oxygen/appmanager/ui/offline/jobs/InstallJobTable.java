/*
 * Defines the offline_install_jobs table with five columns and one index on the package name
 * column. getInstance fetches the table bound in the injector registry. create makes a new table
 * definition instead.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.index.IndexDefinition;
import com.google.common.collect.ImmutableList;

public class InstallJobTable extends TableDefinition {
	public static final InstallJobTable getInstance(InjectionContext context) {
		InstallJobTable result = (InstallJobTable) InjectorRegistry.getInstance(InstallJobModule.BindingIds.tableKey, context, null);
		return result;
	}

	public static final InstallJobTable create(InjectionContext context, Object thisRef) {
		return new InstallJobTable();
	}

	/**
	 * The storage code finds each column by name, so reordering this list does not change how rows
	 * are read.
	 */
	private static final ImmutableList<ColumnDefinition> columns = ImmutableList.<ColumnDefinition>of(
	OfflineJobContract.Tables.Columns.packageName,
	OfflineJobContract.Tables.Columns.stubPackageName,
	OfflineJobContract.Tables.Columns.uuid,
	OfflineJobContract.Tables.Columns.allowMobile,
	OfflineJobContract.Tables.Columns.retryCount);
	/**
	 * The only index covers package_name, the column that every per-package query and delete in
	 * the storage class filters on.
	 */
	private static final ImmutableList<IndexDefinition> tableSpecs = ImmutableList.<IndexDefinition>of(
		OfflineJobContract.Tables.table);

	public InstallJobTable() {
		super("offline_install_jobs", columns, tableSpecs);
	}
}
