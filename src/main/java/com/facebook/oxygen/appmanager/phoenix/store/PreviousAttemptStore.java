/*
 * Records how the last finished Phoenix update ended, success or failure with a category and
 * description, under "/phoenix/previous_attempt/" keys in the shared preferences, and reads it
 * back as a PreviousAttempt. Each record overwrites the one before, so only the latest finished
 * attempt is kept, stamped with a completion time from the injected clock. Like the other stores,
 * it is a lazily built singleton created against the application injector.
 */
package com.facebook.oxygen.appmanager.phoenix.store;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;

/**
 * Persistent storage for results from the last Phoenix update.
 */
public class PreviousAttemptStore {
    private static volatile PreviousAttemptStore instance;

    /**
     * Read on each save, so completed_ts reflects the moment the record is written.
     */
    private final Provider<Clock> clock;
    private final Provider<SharedPreferences> prefs;
    private InjectionContext injectionContext;

    /**
     * Double-checked singleton: an unlocked check, then a locked build against the application
     * injector, with the scope popped and the pooled context released in finally blocks. If obtain
     * returns null, the current instance, possibly null, is returned. key is not read.
     */
    public static final PreviousAttemptStore getInstance(InjectionContext injectionContext, Object key) {
        if (instance == null) {
            synchronized (PreviousAttemptStore.class) {
                final PooledInjectionContext pooledContext =
                        PooledInjectionContext.obtain(
                                instance,
                                injectionContext);

                if (pooledContext != null) {
                    try {
                        final InjectionContext applicationInjector = injectionContext.getApplicationInjector();
                        InjectorRegistry.enterScope(applicationInjector);
                        try {
                            instance = new PreviousAttemptStore(applicationInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledContext.release();
                    }
                }
            }
        }

        return instance;
    }

    public PreviousAttemptStore(InjectionContext injector) {
        // The context field is assigned only after these calls.
        clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, injectionContext);
        prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.phoenixPrefs, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    public void recordSuccess(UpdateFlow flow) {
        // Success passes null for both failure fields; putString with null removes a key, so a
        // failure's category and description do not carry over into a later success record.
        savePreviousAttempt(flow, true, null, null);
    }

    public void recordFailure(UpdateFlow flow, String category, String description) {
        // category and description are stored as given; a null one removes its key instead of
        // storing a value.
        savePreviousAttempt(flow, false, category, description);
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreviousAttempt(final UpdateFlow flow, final boolean success, final String failedCategory, final String failedDescription) {
        // All fields go into one editor with a synchronous commit, so the record is written as a
        // whole. The download URL, external signature and file hash from the flow are not part of
        // this record.
        prefs.get().edit()
                .putBoolean("/phoenix/previous_attempt/success", success)
                .putLong("/phoenix/previous_attempt/id", flow.getUpdateId())
                .putLong("/phoenix/previous_attempt/created_ts", flow.getCreatedTimestamp())
                .putLong("/phoenix/previous_attempt/completed_ts", clock.get().now())
                .putString("/phoenix/previous_attempt/release_package_name", flow.getReleasePackageName())
                .putInt("/phoenix/previous_attempt/release_version_code", flow.getReleaseVersionCode())
                .putString("/phoenix/previous_attempt/release_version_name", flow.getReleaseVersionName())
                .putString("/phoenix/previous_attempt/release_signature", flow.getReleaseSignature())
                .putLong("/phoenix/previous_attempt/download_id", flow.getDownloadId())
                .putString("/phoenix/previous_attempt/sandbox_file", flow.getSandboxPath())
                .putString("/phoenix/previous_attempt/failed_category", failedCategory)
                .putString("/phoenix/previous_attempt/failed_descr", failedDescription)
                .commit();
    }

    public PreviousAttempt loadPreviousAttempt() {
        // Presence is decided by the id key alone; without it, null is returned even if other
        // previous_attempt keys exist.
        if (!prefs.get().contains("/phoenix/previous_attempt/id")) {
            return null;
        }

        long updateId = prefs.get().getLong("/phoenix/previous_attempt/id", -1);
        long created = prefs.get().getLong("/phoenix/previous_attempt/created_ts", 0);
        long completed = prefs.get().getLong("/phoenix/previous_attempt/completed_ts", 0);
        String releasePackageName = prefs.get().getString("/phoenix/previous_attempt/release_package_name", null);
        int releaseVersionCode = prefs.get().getInt("/phoenix/previous_attempt/release_version_code", 0);
        String releaseVersionName = prefs.get().getString("/phoenix/previous_attempt/release_version_name", null);
        String releaseSignature = prefs.get().getString("/phoenix/previous_attempt/release_signature", null);
        long downloadId = prefs.get().getLong("/phoenix/previous_attempt/download_id", -1);
        String sandboxFile = prefs.get().getString("/phoenix/previous_attempt/sandbox_file", null);
        String failedCategory = prefs.get().getString("/phoenix/previous_attempt/failed_category", null);
        String failedDescription = prefs.get().getString("/phoenix/previous_attempt/failed_descr", null);
        // A missing success flag reads as false.
        boolean success = prefs.get().getBoolean("/phoenix/previous_attempt/success", false);
        // The package name is the only field checked after the id; if it is missing, null is
        // returned, while other missing values fall back to -1, 0 or null.
        if (releasePackageName == null) {
            return null;
        }
        return new PreviousAttempt(
                updateId,
                releasePackageName,
                releaseVersionCode,
                releaseVersionName,
                releaseSignature,
                created,
                completed,
                downloadId,
                sandboxFile,
                success,
                failedCategory,
                failedDescription);
    }
}
