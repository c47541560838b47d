/*
 * Decides, for each download reported to it, whether it belongs to Phoenix by matching the
 * download's id against the download id of the flow saved in FlowStore. Both the store and the
 * config are read through providers on every call, so a newly saved flow or a flipped killswitch
 * takes effect on the next check.
 */
package com.facebook.oxygen.appmanager.phoenix.download;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadFilter;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.store.FlowStore;
import com.facebook.oxygen.appmanager.phoenix.store.UpdateFlow;
import com.google.common.base.Optional;

/**
 * Accepts downloads that belong to the currently stored Phoenix update flow.
 */
public class PendingUpdateFilter implements DownloadFilter {
    private final Provider<FlowStore> flowStore;
    private final Provider<PhoenixConfig> config;
    private InjectionContext injectionContext;

    /**
     * The scope is entered only around construction so the provider lookups bind to
     * injectionContext; a new filter is built on each call.
     */
    public static final PendingUpdateFilter getInstance(InjectionContext injectionContext, Object key) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new PendingUpdateFilter(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PendingUpdateFilter(InjectionContext injectionContext) {
        // The context field is assigned only after these calls.
        flowStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.phoenixFlowStore, this.injectionContext);
        config = InjectorRegistry.getProvider(BindingIds.BindingKeys.phoenixConfig, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext);
    }

    @Override
    public boolean accepts(DownloadInfo download) {
        // With the killswitch on, every download is rejected, so Phoenix claims nothing.
        if (config.get().isKillswitchEnabled()) {
            return false;
        }

        final Optional<UpdateFlow> flow = flowStore.get().loadFlow();
        if (!flow.isPresent()) {
            return false;
        }
        // A saved flow with no recorded download loads with FlowStore's -1 default, so it matches
        // only a download whose id is also -1.
        if (flow.get().getDownloadId() != download.downloadId) {
            return false;
        }
        return true;
    }
}
