/*
 * Asks DownloadRecovery to recover downloads when a config update or a gatekeeper change names one
 * specific entry. Each callback checks its set for that single name and otherwise does nothing.
 * The recovery object is fetched from its provider only when a matching change arrives.
 */
package com.facebook.oxygen.common.downloadmanager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadRecovery;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

public class DownloadManagerExperimentListener implements ConfigUpdateListener, GatekeeperStore {
  private final Provider<DownloadRecovery> downloadManager;

  private InjectionContext scope;
    
    /**
     * Enters the given injector scope for construction only, and exits it in finally so a throwing
     * constructor leaves the registry balanced.
     */
    public static final DownloadManagerExperimentListener getInstance(InjectionContext $ic, Object omv) {
        try {
            InjectorRegistry.enterScope($ic);
            return new DownloadManagerExperimentListener($ic);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DownloadManagerExperimentListener(InjectionContext $ic) {
        this.downloadManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOWNLOAD_RECOVERY, scope);
        this.scope = new InjectionContext(0, $ic);
    }
    
    @Override
    public void onConfigsUpdated(Set<String> updatedConfigs) {
        // Only this config name triggers recovery. Other names in the same update set are ignored,
        // and an empty set does nothing.
        if (updatedConfigs.contains("sessionless__oxygen_in_progress_download_universe")) {
            refreshDownloads();
        }
    }
    
    private void refreshDownloads() {
        this.downloadManager.get().recoverDownloads();
    }
    
    @Override
    public void onGatekeepersChanged(Set<String> watchedGates) {
        // Runs the same recovery as the config path, but for this gate name. It calls
        // recoverDownloads directly instead of going through refreshDownloads.
        if (watchedGates.contains("appmanager_enable_catalyst"))
            this.downloadManager.get().recoverDownloads(); 
    }
}
