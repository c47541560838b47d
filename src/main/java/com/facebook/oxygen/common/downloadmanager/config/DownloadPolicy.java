package com.facebook.oxygen.common.downloadmanager.config;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * What a download paused for want of Wi-Fi may offer: the paused action and the button that lets
 * it go on over mobile data. Both are gatekeepers and off unless the server turns them on.
 */
public class DownloadPolicy {
    private final Provider<FeatureFlags> featureFlags;

    public static final DownloadPolicy create(InjectionContext injector, Object unused) {
        return new DownloadPolicy(injector);
    }

    public DownloadPolicy(InjectionContext injector) {
        featureFlags = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injector);
    }

    public boolean isMobileDataConsentEnabled() {
        return featureFlags.get().isEnabled("appmanager_download_mobile_data_consent");
    }

    public boolean isPausedActionEnabled() {
        return featureFlags.get().isEnabled("appmanager_download_paused_action");
    }
}
