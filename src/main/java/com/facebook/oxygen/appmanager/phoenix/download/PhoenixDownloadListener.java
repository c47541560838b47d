/*
 * Receives completion callbacks for downloads and forwards those flagged for Phoenix to the
 * Phoenix service contract, together with the update id stored in the download extras and the
 * status and reason codes as ints. Downloads without the Phoenix flag are ignored, and so is every
 * download while the killswitch is on.
 */
package com.facebook.oxygen.appmanager.phoenix.download;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadCompleteListener;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;

/**
 * Passes completed Phoenix downloads on to the Phoenix core.
 */
public class PhoenixDownloadListener implements DownloadCompleteListener {
    /**
     * Logging tag; its text differs from the class name.
     */
    private static final String TAG = "PhoenixDownloadedListener";
    private final Provider<PhoenixServiceContract> coordinator;
    private final Provider<PhoenixConfig> config;
    private InjectionContext injectionContext;

    public static final PhoenixDownloadListener getInstance(InjectionContext injectionContext, Object key) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new PhoenixDownloadListener(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PhoenixDownloadListener(InjectionContext injectionContext) {
        // The context field is assigned only after these calls.
        coordinator = InjectorRegistry.getProvider(BindingIds.BindingKeys.phoenixServiceContract, this.injectionContext);
        config = InjectorRegistry.getProvider(BindingIds.BindingKeys.phoenixConfig, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext);
    }

    @Override
    public void onDownloadComplete(DownloadInfo downloadInfo) {
        // Checked before the extras are read, so a disabled Phoenix does no work and notifies no
        // one.
        if (config.get().isKillswitchEnabled()) {
            return;
        }

        // A download lacking the flag reads as false and is skipped.
        final boolean isPhoenixDownload = downloadInfo.extras.getBoolean("is_phoenix_download", false);
        DebugLogger.debug(TAG, "onDownloadComplete()");
        if (!isPhoenixDownload) {
            DebugLogger.debug(TAG, "onDownloadComplete() Not intended for Phoenix: no phoenixDownloadId");
            return;
        }

        // A flagged download missing the update id is still forwarded, with -1 as its id.
        final long phoenixUpdateId = downloadInfo.extras.getLong(
                "phoenix_update_id",
                -1L);
        // Status and reason go out as their int codes, so the coordinator receives raw values
        // rather than the DownloadInfo types.
        coordinator.get().notifyDownloadComplete(
                phoenixUpdateId,
                downloadInfo.status.asInt(),
                downloadInfo.reason.asInt());
    }
}
