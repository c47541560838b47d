/*
 * Settings entry that condenses SDK, AppManager, installer and services status into a multi-line
 * summary, and opens SdkInfoFragment through FragmentHostActivity when tapped. When attached to
 * its activity, it registers a restricted-mode listener and builds the summary. Every
 * restricted-mode change then posts a SummaryRefreshTask to the injected executor, which calls
 * updateSummary again. The listener is removed at ON_DESTROY of the context's lifecycle, so the
 * context has to be a LifecycleOwner. All dependencies come from lazy injector providers created
 * in the constructor.
 */
package com.facebook.oxygen.appmanager.devex.ui.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.sdk.status.AppManagerInfo;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.concurrent.Executor;

public class VersionInfoPreference extends Preference {

    /**
     * One listener instance per preference. The same object is added and later removed, so the
     * removal matches the registration.
     */
    final RestrictedModeListener listener;
    Provider<RestrictedModeManager> restrictedModeManager;
    private Provider<RestrictedModeController> restrictedModeHolder;
    private Provider<Executor> executor;
    private Provider<SdkStatusCollector> sdkInfoProvider;
    private Provider<PackageManager> packageManagerProvider;

    public VersionInfoPreference(Context context) {
        super(context);
        listener = new RestrictedModeListener();
        restrictedModeManager = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER, context);
        restrictedModeHolder = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, context);
        executor = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.EXECUTOR, context);
        sdkInfoProvider = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, context);
        packageManagerProvider = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.PACKAGE_MANAGER, context);
        if (SignatureState.isEnabled()) {
            setTitle("Version (DEBUG)");
        } else {
            setTitle("Version");
        }
        // Not persistent: the preference stores no value in SharedPreferences and serves only as a
        // display and a link.
        setPersistent(false);
        setIntent(FragmentHostActivity.createIntent(getContext(), SdkInfoFragment.class));
    }

    @Override
    protected void onAttachedToActivity() {
        // The listener is registered first, so a restricted-mode change from this point on
        // schedules another rebuild of the summary built just below.
        registerListeners();
        updateSummary();
    }

    /**
     * Rebuilds the whole summary from fresh collector and PackageManager queries on each call.
     * Example output: "SDK: fpp, operational", then "AppManager: 2.0 (20)", then "   -> api level
     * 4, newsign, unrestricted", followed by the installer and services lines; every line but the
     * last ends in a newline. Package-private so SummaryRefreshTask can call it.
     */
    final void updateSummary() {
        StringBuilder summary = new StringBuilder();

        final PreloadSdkInfo sdkInfo = sdkInfoProvider.get().getPreloadSdk();
        summary.append(StringUtils.format("SDK: %s, %s\n", getSdkTypeLabel(sdkInfo),
                sdkInfo.operational ? "operational" : "not operational"));

        if (sdkInfo.appManagerInfo != null) {
            final AppManagerInfo managerInfo = sdkInfo.appManagerInfo;

            summary.append(StringUtils.format("AppManager: %s (%d)\n", managerInfo.versionName,
                    managerInfo.versionCode))
                    .append("   -> ")
                    .append(StringUtils.format("api level %d, ", managerInfo.apiLevel))
                    .append(getSignatureLabel())
                    .append(", ")
                    .append(restrictedModeHolder.get().isRestricted() ? "restricted" : "unrestricted")
                    .append("\n");
        } else {
            summary.append("AppManager: not installed\n");
        }

        if (sdkInfo.installerInfo != null) {
            final InstallerInfo installerInfo = sdkInfo.installerInfo;

            summary.append(StringUtils.format("Installer: %s (%d)\n", installerInfo.certificate,
                    installerInfo.uid))
                    .append("   -> ")
                    .append(StringUtils.format("api level %d, ", installerInfo.version))
                    .append(getInstallerTypeLabel(installerInfo))
                    .append(", ")
                    .append(getPrivilegeLabel(installerInfo))
                    .append("\n");
        } else {
            summary.append("Installer: not installed\n");
        }

        // getPackageInfo throws before anything is appended, so a missing services package yields
        // only "Services: not installed" with no partial line. The second check tests whether the
        // services package holds the CHANGE_DEVICE_IDLE_TEMP_WHITELIST permission.
        try {
            final PackageInfo servicesInfo = packageManagerProvider.get().getPackageInfo(
                    SdkConstants.SERVICES_PACKAGE, 0);
            boolean isWhitelisted =
                    packageManagerProvider.get().checkPermission("android.permission"
                            + ".CHANGE_DEVICE_IDLE_TEMP_WHITELIST",
                            SdkConstants.SERVICES_PACKAGE) ==
                            PackageManager.PERMISSION_GRANTED;
            summary.append(StringUtils.format("Services: %s (%d)\n",
                    servicesInfo.versionName, servicesInfo.versionCode))
                    .append("   -> ")
                    .append(isWhitelisted ? "" : "not ")
                    .append("whitelisted");
        } catch (PackageManager.NameNotFoundException e) {
            summary.append("Services: not installed");
        }
        setSummary(summary.toString());
    }

    /**
     * Any signature type not listed here falls to the default and maps to "unknownsign".
     */
    private String getSignatureLabel() {
        switch (SignatureState.getSignatureType()) {
            case OLD_SIGNATURE:
                return "oldsign";
            case NEW_SIGNATURE:
                return "newsign";
            case UPDATE_ONLY_SIGNATURE:
                return "updateonly";
            default:
                return "unknownsign";
        }
    }

    /**
     * Reports the privilege count: three privileges give "privileged (3)" and an empty set gives
     * "unprivileged".
     */
    private String getPrivilegeLabel(InstallerInfo info) {
        if (info.privileges.isEmpty()) {
            return "unprivileged";
        } else {
            return "privileged (" + info.privileges.size() + ")";
        }
    }

    /**
     * Maps each installer type to a short label, and any type not listed gives "unknown".
     */
    private String getInstallerTypeLabel(InstallerInfo info) {
        switch (info.type) {
            case FB_INSTALLER_NEW_SIGN:
                return "newsign";
            case FB_INSTALLER_OLD_SIGN:
                return "oldsign";
            case FB_INSTALLER_OEM_SIGN:
                return "oemsign";
            case FB_DEVICE_OWNER:
                return "deviceowner";
            case TRITIUM:
                return "tritium";
            case FB_INSTALLER_UNKNOWN_SIGN:
                return "unknownsign";
            case FB_INSTALLER_UPDATE_ONLY_SIGN:
                return "updateonly";
            default:
                return "unknown";
        }
    }

    /**
     * Maps each SDK type to a short label for the first summary line, and any type not listed
     * gives "unknown".
     */
    private String getSdkTypeLabel(PreloadSdkInfo sdkInfo) {
        switch (sdkInfo.sdkType) {
            case FACEBOOK_PRELOAD_PROGRAM:
                return "fpp";
            case FACEBOOK_DEVICE_OWNER:
                return "@work";
            case TRITIUM:
                return "tritium";
            case OCULUS:
                return "oculus";
            case NONE:
                return "none";
            default:
                return "unknown";
        }
    }

    /**
     * The cast throws ClassCastException if the context is not a LifecycleOwner. Each call adds
     * another observer, and every one removes the shared listener at ON_DESTROY.
     */
    private void registerListeners() {
        restrictedModeManager.get().addListener(listener);
        ((LifecycleOwner) getContext()).getLifecycle()
                .addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    void stopTracking() {
                        restrictedModeManager.get().removeListener(listener);
                    }
                });
    }

    class RestrictedModeListener implements RestrictedModeChangeListener {

        /**
         * Private constructor: only the enclosing preference creates this listener.
         */
        private RestrictedModeListener() {
        }

        VersionInfoPreference getPreference() {
            return VersionInfoPreference.this;
        }

        @Override
        public void onRestrictedModeChanged(RestrictedModeController controller,
                RestrictedModeChangeType type) {
            // Ignores the controller and the change type and does not rebuild inline. The refresh
            // runs through the injected executor, on whatever thread that executor uses.
            executor.get().execute(new SummaryRefreshTask(this));
        }
    }
}
