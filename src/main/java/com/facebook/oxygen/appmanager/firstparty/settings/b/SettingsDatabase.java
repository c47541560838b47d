/*
 * Provides the single SQLite helper for the database named first_party_settings, built on
 * DatabaseHelperBase with the schema from SettingsSchemaHelper. getInstance lazily builds one
 * process-wide instance under a class lock. It pulls the context, a thread guard, the error logger
 * and the schema helper from the application injector. SettingsStorage reaches this helper through
 * an injected provider and calls getDatabase on it for every operation.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.b;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.database.DatabaseThreadGuard;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.database.helper.DatabaseHelperBase;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

public class SettingsDatabase extends DatabaseHelperBase {

    /**
     * volatile so that the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile SettingsDatabase sInstance = null;

    public static final SettingsDatabase getInstance(InjectionContext paramInjectionContext, Object paramObject) {
        if (sInstance == null) {
            synchronized (SettingsDatabase.class) {
                // Unlike the storage and dispatcher singletons, no injector scope is entered while
                // constructing; dependencies are fetched directly from the application injector.
                PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(sInstance, paramInjectionContext);
                if (pooledInjectionContext != null) {
                    try {
                        InjectionContext applicationInjector = paramInjectionContext.getApplicationInjector();
                        // getApplicationContext is taken from the activity context, so the
                        // long-lived singleton keeps only the application context.
                        sInstance = new SettingsDatabase(
                                ContextProviders.getActivityContext(applicationInjector).getApplicationContext(),
                                DatabaseThreadGuardModule.getInstance(applicationInjector),
                                ErrorReportingModule.getErrorLogger(applicationInjector),
                                SettingsSchemaHelper.getInstance(applicationInjector));
                    } finally {
                        pooledInjectionContext.release();
                    }
                }
            }
        }
        return sInstance;
    }

    public SettingsDatabase(
            Context context,
            DatabaseThreadGuard databaseThreadGuard,
            ErrorLogger errorReporter,
            SettingsSchemaHelper schemaHelper
    ) {
        super(
                context,
                databaseThreadGuard,
                errorReporter,
                ImmutableList.of(schemaHelper),
                "first_party_settings"
        );
    }
}
