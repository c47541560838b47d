package com.facebook.oxygen.common.downloadmanager.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Whether the in-process download manager is on (the appmanager_enable_catalyst gatekeeper) and
 * what network the device has.
 */
public class ConnectivityChecker {
    private final Provider<Context> context;
    private final Provider<FeatureFlags> featureFlags;

    public static final ConnectivityChecker create(InjectionContext injector, Object unused) {
        return new ConnectivityChecker(injector);
    }

    public ConnectivityChecker(InjectionContext injector) {
        context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injector);
        featureFlags = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injector);
    }

    public boolean isCatalystEnabled() {
        return featureFlags.get().isEnabled("appmanager_enable_catalyst");
    }

    /** Catalyst takes over downloads while the system download provider is disabled. */
    public boolean isCatalystFallbackEnabled() {
        return featureFlags.get().isEnabled("appmanager_enable_catalyst_fallback");
    }

    /** Updates that wait for approval may be downloaded with Catalyst too. */
    public boolean isCatalystEnabledForApprovals() {
        return featureFlags.get().isEnabled("appmanager_enable_catalyst_for_approvals");
    }

    /** Network restrictions of a running download may be changed. */
    public boolean canUpdateNetworkRestrictions() {
        return featureFlags.get().isEnabled("appmanager_enable_update_network_restrictions");
    }

    /** Stored downloads are resumed while this is on and abandoned otherwise. */
    public boolean isEnabled() {
        return isCatalystEnabled();
    }

    /** Download events are logged while the in-process download manager is on. */
    public boolean isLoggingEnabled() {
        return isCatalystEnabled();
    }

    /** The lifetime of a zero-rating token; none is configured, so the default holds. */
    public int getTtlSeconds(int defaultTtlSeconds) {
        return defaultTtlSeconds;
    }

    public boolean isAvailable() {
        NetworkCapabilities capabilities = activeCapabilities();
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public boolean isConnectedToWifi() {
        NetworkCapabilities capabilities = activeCapabilities();
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private NetworkCapabilities activeCapabilities() {
        ConnectivityManager manager = context.get().getSystemService(ConnectivityManager.class);
        return manager.getNetworkCapabilities(manager.getActiveNetwork());
    }
}
