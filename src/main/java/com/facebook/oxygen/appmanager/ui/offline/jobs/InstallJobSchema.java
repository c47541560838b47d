/*
 * Describes version 1 of the job store schema as a single table definition. getInstance fetches
 * the schema bound in the injector registry. create builds a new schema around the bound table
 * instead.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.google.common.collect.ImmutableList;

public class InstallJobSchema extends DatabaseSchema {
	public static final InstallJobSchema getInstance(InjectionContext context) {
		InstallJobSchema result = (InstallJobSchema) InjectorRegistry.getInstance(InstallJobModule.BindingIds.schemaKey, context, null);
		return result;
	}

	public static final InstallJobSchema create(InjectionContext context, Object thisRef) {
		return new InstallJobSchema((InstallJobTable) InstallJobTable.getInstance(context));
	}

	public InstallJobSchema(InstallJobTable table) {
		super(
			"offline_install_job_schema", //schema name
			1, //schema version
			ImmutableList.<TableDefinition>of(table));
	}
}
