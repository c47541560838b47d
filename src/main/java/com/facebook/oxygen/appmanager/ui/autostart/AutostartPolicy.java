/*
 * Decides whether an app install may start on its own. The checks run in this order: preloaded
 * status, the feature flag, the origin of the request, then the download conditions. Origin is
 * checked through SignatureChecker and a local APK through LocalApkManager. When neither a local
 * APK nor a network failure settles it, the connection must not count as metered.
 */
package com.facebook.oxygen.appmanager.ui.autostart;

import android.content.IntentSender;
import android.net.ConnectivityManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

public class AutostartPolicy {

    private final Provider<FeatureFlags> flags;
    private final Provider<SignatureChecker> signatureChecker;
    private final Provider<ConnectivityManager> connectivityManager;
    private final Provider<LocalApkManager> localApkChecker;
    private InjectionContext scope;

    public static final AutostartPolicy create(InjectionContext injector, Object object) {
        // The injector is current only while the policy is being constructed.
        try {
            InjectorRegistry.enterScope(injector);
            return new AutostartPolicy(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    AutostartPolicy(InjectionContext injector) {
        this.connectivityManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_MANAGER, this.scope);
        this.flags = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, this.scope);
        this.localApkChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCAL_APK_MANAGER, this.scope);
        this.signatureChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIGNATURE_CHECKER, this.scope);
        this.scope = new InjectionContext(0, injector);
    }

    public boolean shouldAutostart(boolean isPreloaded, String packageName, IntentSender intentSender, boolean installSourceFailed, boolean networkFailed) {
        // Apps that are not preloaded are rejected before any flag or network check.
        if (!isPreloaded) {
            return false;
        }
        if (!this.flags.get().isEnabled("appmanager_autostart_enabled")) {
            return false;
        }
        // Without an intent sender, the request passes only when installSourceFailed is true. With
        // a sender, its creator package must be signed by a trusted certificate.
        if ((intentSender == null && !installSourceFailed) || (intentSender != null && !this.signatureChecker.get().isTrustedPackage(intentSender.getCreatorPackage()))) {
            return false;
        }
        // A usable local APK allows autostart whatever the network state.
        if (this.localApkChecker.get().isUsable(packageName)) {
            return true;
        }
        // When networkFailed is true, autostart is allowed even on a metered connection.
        if (networkFailed) {
            return true;
        }
        return !isMeteredNetwork();
    }

    boolean isMeteredNetwork() {
        // Both conditions must hold. For example, metered=true with no active network info gives
        // false, so shouldAutostart returns true.
        return this.connectivityManager.get().isActiveNetworkMetered() && this.connectivityManager.get().getActiveNetworkInfo() != null;
    }
}
