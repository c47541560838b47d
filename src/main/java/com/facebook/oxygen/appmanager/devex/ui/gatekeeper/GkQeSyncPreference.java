/*
 * Settings row that shows how long ago gatekeepers were last synced and, when clicked, syncs
 * gatekeepers and quick experiments. The click submits FetchConfigsTask to the background
 * executor. fetchConfigs then posts either RefreshSummaryTask or ShowErrorToast to the UI
 * executor, so the summary and the toast are touched only through that executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class GkQeSyncPreference extends Preference {
    private Provider<FeatureFlags> configStore;
    private Provider<QuickExperimentProvider> syncManager;
    private Provider<Clock> clock;
    private Provider<ExecutorService> backgroundExecutor;
    private Provider<Executor> uiExecutor;

    public GkQeSyncPreference(Context context) {
        super(context);
        configStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, context);
        syncManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, context);
        clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, context);
        backgroundExecutor = InjectorRegistry.getLazy(BindingIds.BindingKeys.EXECUTOR_SERVICE, context);
        uiExecutor = InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, context);
        setTitle("Sync Gks and QEs Now");
        refreshSummary();
    }

    /**
     * Formats the age of the store's last sync as hours:minutes:seconds; a timestamp of 0 means no
     * sync yet. Example: a sync 3,725,000 ms ago gives 3725 s, shown as "Synced 1:02:05 ago.".
     * Hours are not wrapped into days.
     */
    final void refreshSummary() {
        long nowMs = clock.get().now();
        long timeFetched = configStore.get().getLastSyncTimestamp();
        if (timeFetched == 0L) {
            setSummary("Never synced.");
        } else {
            long secondsAgo = (nowMs - timeFetched) / 1000L;
            long seconds = secondsAgo % 60L;
            long minutes = (secondsAgo / 60L) % 60L;
            long hours = secondsAgo / 3600L;
            setSummary(StringUtils.format("Synced %d:%02d:%02d ago.", hours, minutes, seconds));
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        // The sync runs off the click thread. The returned Future is ignored, so failures surface
        // only through fetchConfigs' own catch.
        backgroundExecutor.get().submit(new FetchConfigsTask(this));
    }

    final void fetchConfigs() {
        try {
            // Gatekeepers sync first. If that throws, the experiment sync is skipped and the
            // summary stays unchanged.
            configStore.get().syncFromServer();
            syncManager.get().sync();
            uiExecutor.get().execute(new RefreshSummaryTask(this));
        } catch (Throwable throwable) {
            DebugLogger.error("FetchGksAndQEsPreference", "Failed to fetch configurations.", throwable);
            uiExecutor.get().execute(new ShowErrorToast(this, throwable));
        }
    }
}
