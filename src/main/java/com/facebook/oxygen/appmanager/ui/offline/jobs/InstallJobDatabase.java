/*
 * Supplies one process-wide SQLite helper for the install job store, built on a shared base helper
 * from the application context, a thread guard, an error logger and the single job schema.
 * getInstance builds the instance once with double-checked locking on the class. The volatile
 * field makes the built instance visible to other threads. Each dependency is looked up through
 * the scoped injector of the given context.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

/**
 * Database of offline APK install jobs
 */
public class InstallJobDatabase extends DatabaseHelperBase {
	public static final InstallJobDatabase getInstance(InjectionContext context, Object thisRef) {
		if (instance == null) {
			synchronized (InstallJobDatabase.class) {
				PooledInjectionContext c = PooledInjectionContext.obtain(instance, context);
				if (c != null) {
					try {
						InjectionContext context2 = context.getScopedInjector();
						instance = new InstallJobDatabase((Context) ContextProviders.getActivityContext(context2).getApplicationContext(),
						(DatabaseThreadGuard) DatabaseThreadGuardModule.getInstance(context2),
						(ErrorLogger) ErrorReportingModule.getErrorLogger(context2),
						(InstallJobSchema) InstallJobSchema.getInstance(context2));
					} finally {
						// Release sits in finally, so it still runs when a dependency lookup or
						// the constructor throws.
						c.release();
					}
				}
			}
		}
		return instance;
	}
	private static volatile InstallJobDatabase instance = null;

	public InstallJobDatabase(Context context, DatabaseThreadGuard guard, ErrorLogger errorReporter, InstallJobSchema schema) {
		// The schema list holds only the job schema, and the string passed last is the same name
		// the storage queries use for the table.
		super(context, guard, errorReporter, ImmutableList.<DatabaseSchema>of(schema), "offline_install_jobs");
	}
}
