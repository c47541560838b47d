/*
 * Keeps at most one in-progress Phoenix update flow in the shared Phoenix preferences as a set of
 * keys under "/phoenix/current_flow/", plus a counter under "/phoenix/latest_update_id" that hands
 * out update ids. saveFlow writes every field in one edit, loadFlow rebuilds an UpdateFlow only
 * when all required fields are present and valid, and clearFlow removes the whole set. The class
 * is a lazily built singleton created against the application injector, so callers of getInstance
 * share one instance and one preferences handle.
 */
package com.facebook.oxygen.appmanager.phoenix.store;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;

/**
 * Persistent storage for currently processing Phoenix update.
 */
public class FlowStore {
    /**
     * Volatile so the instance published inside the lock is seen by callers on the unlocked null
     * check.
     */
    private static volatile FlowStore instance;

    private final Provider<SharedPreferences> prefs;
    private InjectionContext injectionContext;

    /**
     * Double-checked: the unlocked test keeps later calls lock-free and the lock stops two first
     * callers from both building it. If obtain returns null, nothing is built and the current
     * instance, possibly null, is returned. key is not read.
     */
    public static final FlowStore getInstance(InjectionContext injectionContext, Object key) {
        if (instance == null) {
            synchronized (FlowStore.class) {
                final PooledInjectionContext pooledContext =
                        PooledInjectionContext.obtain(
                                instance,
                                injectionContext);

                if (pooledContext != null) {
                    try {
                        // Built against the application injector rather than the caller's context,
                        // so the shared instance does not depend on whichever component asked
                        // first.
                        final InjectionContext applicationInjector = injectionContext.getApplicationInjector();
                        InjectorRegistry.enterScope(applicationInjector);
                        try {
                            instance = new FlowStore(applicationInjector);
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

    public FlowStore(InjectionContext injector) {
        // The context field is assigned only after this call.
        prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.phoenixPrefs, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    /**
     * Writes the given metadata to local persistent storage.
     *
     * @param flow update flow to store
     */
    @SuppressLint("ApplySharedPref")
    public void saveFlow(final UpdateFlow flow) {
        // commit writes synchronously, so the flow is on disk before this returns; each key of the
        // previous flow is overwritten.
        prefs.get().edit()
                .putLong("/phoenix/current_flow/id", flow.getUpdateId())
                .putLong("/phoenix/current_flow/created_ts", flow.getCreatedTimestamp())
                .putString("/phoenix/current_flow/release_package_name", flow.getReleasePackageName())
                .putInt("/phoenix/current_flow/release_version_code", flow.getReleaseVersionCode())
                .putString("/phoenix/current_flow/release_version_name", flow.getReleaseVersionName())
                .putString("/phoenix/current_flow/release_download_url", flow.getReleaseDownloadUrl())
                .putString("/phoenix/current_flow/release_signature", flow.getReleaseSignature())
                .putString("/phoenix/current_flow/release_external_signature", flow.getReleaseExternalSignature())
                .putString("/phoenix/current_flow/release_file_hash", flow.getReleaseFileHash())
                .putLong("/phoenix/current_flow/download_id", flow.getDownloadId())
                .putString("/phoenix/current_flow/sandbox_path", flow.getSandboxPath())
                .commit();
    }

    /**
     * @return the stored flow, or absent if none or an incomplete one is stored
     */
    public Optional<UpdateFlow> loadFlow() {
        // -1 marks that no flow is saved; any other id, including 0, goes on to the field checks.
        long updateId = prefs.get().getLong("/phoenix/current_flow/id", -1);
        if (updateId == -1) {
            return Optional.absent();
        }

        // The timestamp is not validated; a missing one loads as 0.
        long createdTimestamp = prefs.get().getLong("/phoenix/current_flow/created_ts", 0);

        String releasePackageName = prefs.get().getString("/phoenix/current_flow/release_package_name", null);
        if (StringUtils.isNullOrEmpty(releasePackageName)) {
            return Optional.absent();
        }

        int releaseVersionCode = prefs.get().getInt("/phoenix/current_flow/release_version_code", 0);
        // Zero and negative version codes count as incomplete, and so does a missing one, since it
        // reads as 0.
        if (releaseVersionCode <= 0) {
            return Optional.absent();
        }

        String releaseVersionName = prefs.get().getString("/phoenix/current_flow/release_version_name", null);
        if (StringUtils.isNullOrEmpty(releaseVersionName)) {
            return Optional.absent();
        }

        String releaseDownloadUrl = prefs.get().getString("/phoenix/current_flow/release_download_url", null);
        if (StringUtils.isNullOrEmpty(releaseDownloadUrl)) {
            return Optional.absent();
        }

        String releaseSignature = prefs.get().getString("/phoenix/current_flow/release_signature", null);
        if (StringUtils.isNullOrEmpty(releaseSignature)) {
            return Optional.absent();
        }

        String releaseExternalSignature = prefs.get().getString("/phoenix/current_flow/release_external_signature", null);
        if (StringUtils.isNullOrEmpty(releaseExternalSignature)) {
            return Optional.absent();
        }

        String releaseFileHash = prefs.get().getString("/phoenix/current_flow/release_file_hash", null);
        if (StringUtils.isNullOrEmpty(releaseFileHash)) {
            return Optional.absent();
        }

        final UpdateFlow updateFlow = new UpdateFlow(
                updateId,
                createdTimestamp,
                releasePackageName,
                releaseVersionCode,
                releaseVersionName,
                releaseDownloadUrl,
                releaseSignature,
                releaseExternalSignature,
                releaseFileHash);
        // The download id and sandbox path are optional: a flow saved before its download starts
        // loads with -1 and a null path instead of being rejected.
        updateFlow.setDownloadId(prefs.get().getLong("/phoenix/current_flow/download_id", -1));
        updateFlow.setSandboxPath(
                prefs.get().getString("/phoenix/current_flow/sandbox_path", null));

        return Optional.of(updateFlow);
    }

    /**
     * Removes currently processing flow. Idempotent.
     */
    public void clearFlow() {
        // apply removes the keys in memory at once and writes to disk asynchronously, unlike
        // saveFlow's synchronous commit. The latest_update_id counter is left in place, so ids
        // keep rising across flows.
        prefs.get().edit()
                .remove("/phoenix/current_flow/id")
                .remove("/phoenix/current_flow/created_ts")
                .remove("/phoenix/current_flow/release_package_name")
                .remove("/phoenix/current_flow/release_version_code")
                .remove("/phoenix/current_flow/release_version_name")
                .remove("/phoenix/current_flow/release_download_url")
                .remove("/phoenix/current_flow/release_signature")
                .remove("/phoenix/current_flow/release_external_signature")
                .remove("/phoenix/current_flow/release_file_hash")
                .remove("/phoenix/current_flow/download_id")
                .remove("/phoenix/current_flow/sandbox_path")
                .apply();
    }

    /**
     * Generate a new incremental update id
     * @return a new update id
     */
    public synchronized long nextUpdateId() {
        // Synchronized on the instance, which makes read, increment and write one step, so two
        // callers on the shared instance cannot get the same id. A missing counter reads -1 and is
        // treated as 0, so the first id handed out is 1, then 2, 3 and so on.
        long updateId = prefs.get().getLong("/phoenix/latest_update_id", -1);
        if (updateId == -1) {
            updateId = 0;
        }
        updateId = updateId + 1;
        prefs.get().edit()
                .putLong("/phoenix/latest_update_id", updateId)
                .commit();
        return updateId;
    }
}
