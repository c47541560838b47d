/*
 * Reads and writes install jobs as rows of the offline_install_jobs table, one row per package
 * name. Each operation gets the database from the injected helper provider when it runs. save
 * replaces a package's row. getJob and getAllJobs turn rows back into jobs. The delete methods
 * remove one row or all rows. A failed insert, a null cursor or an unexpected row is reported as a
 * warning through the injected error logger.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Optional;

/**
 * Manages persistent storage of offline APK install jobs.
 */
public class InstallJobStorage {
	public static final InstallJobStorage getInstance(InjectionContext context, Object thisRef) {
		if (instance == null) {
			synchronized (InstallJobStorage.class) {
				PooledInjectionContext c = PooledInjectionContext.obtain(instance, context);
				if (c != null) {
					try {
						InjectionContext context2 = context.getScopedInjector();
						try {
							// The constructor runs between enterScope and exitScope. The finally
							// makes sure the scope is left even if construction throws.
							InjectorRegistry.enterScope(context2);
							instance = new InstallJobStorage(context2);
						} finally {
							InjectorRegistry.exitScope();
						}
					} finally {
						c.release();
					}
				}
			}
		}
		return instance;
	}
	private static volatile InstallJobStorage instance = null;

	private final Provider<InstallJobDatabase> databaseHelper;
	private final Provider<ErrorLogger> errorReporter;
	private InjectionContext provider;
	/**
	 * Selects the row for one package name. The ? is bound from an argument array rather than
	 * spliced into the SQL.
	 */
	private static final String WHERE_PACKAGE_NAME = "( " + OfflineJobContract.Tables.Columns.packageName + "= ?)";

	public InstallJobStorage(InjectionContext context) {
		// Providers are kept rather than resolved objects, so the database and the logger are
		// fetched with get() only when a method needs them.
		this.databaseHelper = InjectorRegistry.<InstallJobDatabase>getProvider(BindingIds.BindingKeys.offlineInstallJobDatabase, provider);
		this.errorReporter = InjectorRegistry.<ErrorLogger>getProvider(BindingIds.BindingKeys.ERROR_LOGGER, provider);
		this.provider = new InjectionContext(0, context);
		}

	/**
	 * Deleting and then inserting in one transaction replaces any earlier row for the package, so
	 * repeated saves leave one row per package. synchronized serializes concurrent save calls on
	 * this instance.
	 */
	public synchronized void save(InstallJob installJob) {
		SQLiteDatabase db = this.databaseHelper.get().getDatabase();

		db.beginTransaction();
		try {
			// First, delete the old settings for that app.
			String[] args = {installJob.getPackageName()};
			db.delete("offline_install_jobs", WHERE_PACKAGE_NAME, args);

			//Now insert the new settings.
			ContentValues values = new ContentValues();
			values.put(OfflineJobContract.Tables.Columns.packageName.getName(), installJob.getPackageName());
			values.put(OfflineJobContract.Tables.Columns.stubPackageName.getName(), installJob.getStubPackageName());
			values.put(OfflineJobContract.Tables.Columns.uuid.getName(), installJob.getUuid());
			// The boolean is stored as 1 or 0, and both readers turn any nonzero value back into
			// true.
			values.put(OfflineJobContract.Tables.Columns.allowMobile.getName(), installJob.isAllowMobile() ? 1 : 0);
			values.put(OfflineJobContract.Tables.Columns.retryCount.getName(), installJob.getRetryCount());

			long result = db.insert("offline_install_jobs", null, values);

			// A negative row id means the insert failed. It is only logged, the transaction still
			// commits, and the earlier delete stays in effect.
			if (result < 0) {
				this.errorReporter.get().logWarning("OfflineInstallJobStorage_INSERTION_FAILED", "Failed to insert settings for " + installJob.getPackageName());
			}

			// Without this call, endTransaction rolls back both the delete and the insert.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public Optional<InstallJob> getJob(String packageName) {
		SQLiteDatabase db = this.databaseHelper.get().getDatabase();
		String args[] = new String[] {
			packageName
		};

		Cursor cursor = db.query("offline_install_jobs", null, WHERE_PACKAGE_NAME, args, null, null, null);


		if (cursor == null) {
			this.errorReporter.get().logWarning("OfflineInstallJobStorage_NULL_CURSOR", "Null cursor for query: " + packageName);
			return Optional.absent();
		}

		try {
			// only going to try and read one result
			if (!cursor.moveToFirst()) {
				return Optional.absent();
			}

			// The query passes a null projection, so every column comes back and each index is
			// found by name.
			int packageNameIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.packageName.getName());
			int stubPackageNameIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.stubPackageName.getName());
			int uuidIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.uuid.getName());
			int allowMobileIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.allowMobile.getName());
			int retryCountIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.retryCount.getName());

			String recordPackageName = cursor.getString(packageNameIndex);
			String stubPackageName = cursor.getString(stubPackageNameIndex);
			String uuid = cursor.getString(uuidIndex);
			boolean allowMobile = cursor.getInt(allowMobileIndex) != 0;
			int retryCount = cursor.getInt(retryCountIndex);

			// A row for a different package is logged and then thrown as IllegalStateException.
			// The finally still closes the cursor.
			if (!recordPackageName.equals(packageName)) {
				this.errorReporter.get().logWarning("OfflineInstallJobStorage_WRONG_QUERY_RESULT", "Expected: " + packageName + ", actual: " + recordPackageName);
				throw new IllegalStateException("Internal error: requested " + packageName + " but got " + recordPackageName);
			}

			InstallJob installJob = new InstallJob(
				recordPackageName,
				stubPackageName,
				uuid,
				allowMobile,
				retryCount);

			// Only the first row is used. For example, two matching rows log a count of 2 and
			// still return the first row's job.
			if (cursor.moveToNext()) {
				this.errorReporter.get().logWarning("OfflineInstallJobStorage_MULTIPLE_QUERY_RESULT", "Multiple results for: " + packageName + " = " + cursor.getCount());
			}

			return Optional.of(installJob);
		} finally {
			cursor.close();
		}
	}

	/**
	 * An empty table gives absent, not an empty map, so absent means either no jobs or a null
	 * cursor.
	 */
	public Optional<InstallJobMap> getAllJobs() {
		SQLiteDatabase db = this.databaseHelper.get().getDatabase();

		Cursor cursor = db.query("offline_install_jobs", null, null, null, null, null, null);

		if (cursor == null) {
			this.errorReporter.get().logWarning("OfflineInstallJobStorage_NULL_CURSOR", "Null cursor for full query");
			return Optional.absent();
		}

		try {
			if (!cursor.moveToFirst()) {
				return Optional.absent();
			}

			int packageNameIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.packageName.getName());
			int stubPackageNameIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.stubPackageName.getName());
			int uuidIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.uuid.getName());
			int allowMobileIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.allowMobile.getName());
			int retryCountIndex = cursor.getColumnIndex(OfflineJobContract.Tables.Columns.retryCount.getName());

			InstallJobMap installJobs = new InstallJobMap();

			// A do-while is used because moveToFirst already placed the cursor on the first row.
			// Rows with the same package name overwrite each other in the map, so the last one
			// read wins.
			do {
				String packageName = cursor.getString(packageNameIndex);
				String stubPackageName = cursor.getString(stubPackageNameIndex);
				String uuid = cursor.getString(uuidIndex);
				boolean allowMobile = cursor.getInt(allowMobileIndex) != 0;
				int retryCount = cursor.getInt(retryCountIndex);

				InstallJob installJob = new InstallJob(packageName, stubPackageName, uuid, allowMobile, retryCount);

				installJobs.put(installJob);
			} while (cursor.moveToNext());

			return Optional.of(installJobs);
		} finally {
			cursor.close();
		}

	}

	/**
	 * Removes the package's row. A package with no row leaves the table unchanged.
	 */
	public void deleteJob(String packageName) {
		SQLiteDatabase db = this.databaseHelper.get().getDatabase();
		String args[] = new String[] {
			packageName
		};

		db.delete("offline_install_jobs", WHERE_PACKAGE_NAME, args);
	}

	/**
	 * A null where clause deletes every row.
	 */
	public void deleteAllJobs() {
		SQLiteDatabase db = this.databaseHelper.get().getDatabase();

		db.delete("offline_install_jobs", null, null);
	}
}
