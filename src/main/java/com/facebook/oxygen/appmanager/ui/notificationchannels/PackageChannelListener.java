/*
 * Keeps a package's notification channel group in step with package events. Install, change and
 * delete events each ask the group manager to refresh that package's channels, which creates the
 * group if the package qualifies and removes it if not. Update events and both first-party
 * callbacks do nothing. Below API 26 no refresh happens.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.apps.FirstPartyAppListener;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;

public class PackageChannelListener implements FirstPartyAppListener, FusedPackageListener {
    private final Provider<NotificationChannelGroupManager> channelManagerProvider;
    private InjectionContext injectionScope;

    public static final PackageChannelListener getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new PackageChannelListener(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    PackageChannelListener(InjectionContext injector) {
        this.channelManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.notificationChannelGroupManager, this.injectionScope);
        this.injectionScope = new InjectionContext(0, injector);
    }

    @Override
    public void onFirstPartyPackageUpdated(String packageName) {
    }

    @Override
    public void onPackageDeleted2(String packageName) {
        // After removal the enumerator has no version code for the package, so its group is
        // deleted unless the first-party store still recognises it.
        updateChannel(packageName);
    }

    @Override
    public void onPackageInstalled2(String packageName) {
        updateChannel(packageName);
    }

    @Override
    public void onPackageChanged2(String packageName) {
        updateChannel(packageName);
    }

    @Override
    public void onPackageUpdated2(String packageName) {
    }

    @Override
    public void onFirstPartyPackageChanged(String packageName) {
    }

    /**
     * The group manager is fetched only after the version check, so it is never resolved on API
     * levels that lack channels.
     */
    private void updateChannel(String packageName) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        this.channelManagerProvider.get().refreshChannels(packageName);
    }
}
