/*
 * Helpers for the update flow that decide whether an update applies, build and log messages about
 * it, name its download files and choose how to reach the installer. Most collaborators are
 * fetched on demand through ServiceLocator from a per-instance injection context, with a fixed
 * slot index per binding (0 consistency checker through 9 file-name util), so each binding keeps
 * the same slot in every method. The describe and log methods all pass through formatMessage,
 * which falls back to the raw text. Installer API choice goes either through the SDK's reported
 * capability or through the installer contract version, and both paths are gated by the same
 * feature flag.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.bindings.BindingIds;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.common.build.DebugFlags;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.firstparty.detection.FirstPartyDetector;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.facebook.oxygen.appmanager.update.util.SafeFileNameUtil;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfoFactory;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class UpdateManagerUtils {
    private static volatile UpdateManagerUtils instance;
    private final UpdateModuleInfoFactory updateModuleInfoFactory;
    private InjectionContext injectionContext;

    /**
     * Lazily builds one shared instance from the application injector, using double-checked
     * locking on the volatile field. When PooledInjectionContext.obtain returns null, nothing is
     * built and the current field value is returned.
     */
    public static final UpdateManagerUtils getInstance(InjectionContext injectorLike, Object unused) {
        if (instance == null) {
            synchronized (UpdateManagerUtils.class) {
                PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injectorLike);
                if (guard != null) {
                    try {
                        instance = new UpdateManagerUtils(injectorLike.getApplicationInjector());
                    } finally {
                        // Released in finally so the pooled context goes back even if the
                        // constructor throws.
                        guard.release();
                    }
                }
            }
        }
        return instance;
    }

    public UpdateManagerUtils(InjectionContext injector) {
        // Ten slots, matching the indices 0 to 9 used by the ServiceLocator lookups below.
        injectionContext = new InjectionContext(10, injector);
        this.updateModuleInfoFactory = UpdateModuleInfo.getFactory(injector);
    }

    /**
     * Only the app manager, installer and services packages can qualify. Any other package returns
     * false without consulting the consistency checker.
     */
    protected boolean isEligibleUpdate(UpdateInfo update) {
        if (!SdkConstants.APP_MANAGER_PACKAGE.equals(update.getPackageName())
                && !SdkConstants.INSTALLER_PACKAGE.equals(update.getPackageName())
                && !SdkConstants.SERVICES_PACKAGE.equals(update.getPackageName())) {
            return false;
        }
        return ((UpdateConsistencyChecker) ServiceLocator.getInstance(0, BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injectionContext)).checkUpdateSafely(update);
    }

    protected ImmutableList<UpdateModuleInfo> createUpdateInfos(ReleaseInfo release) {
        ImmutableList.Builder<UpdateModuleInfo> builder = ImmutableList.builder();
        Iterator<ReleaseModuleInfo> it = release.modules.iterator();
        while (it.hasNext()) {
            ReleaseModuleInfo mod = it.next();
            // Each release module becomes one UpdateModuleInfo carrying its name and revision
            // code, with the source module embedded. The output keeps the order of
            // release.modules.
            builder.add(this.updateModuleInfoFactory.create(-1, -1, mod.name, mod.revisionCode, UpdateModuleInfo.newBuilder().setModuleInfo(mod).build()));
        }
        return builder.build();
    }

    protected boolean hasSplitUpdates(String packageName) {
        // When the flag is off, split APKs never block an update, whatever the package contains.
        if (!((FeatureFlags) ServiceLocator.getInstance(1, BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext)).isEnabled("appmanager_disable_updates_over_split")) {
            return false;
        }
        Set<String> splitNames = Sets.newHashSet(getSplitNames(packageName));
        // The set drops duplicates, and removing "base" means only non-base splits count. For
        // example {"base","feature1"} gives true, while {"base"} or an empty list gives false.
        splitNames.remove("base");
        return !splitNames.isEmpty();
    }

    @SuppressLint({"EmptyCatchBlock"})
    protected ImmutableList<String> getSplitNames(String packageName) {
        PackageManager pm = (PackageManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext);
        try {
            // A missing package (NameNotFoundException) and a null splitNames array both end in an
            // empty list.
            PackageInfo pkginfo = pm.getPackageInfo(packageName, 0);
            if (pkginfo.splitNames != null) {
                return ImmutableList.copyOf(pkginfo.splitNames);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ImmutableList.of();
    }

    // Falls back to the unformatted string when formatting fails.
    String formatMessage(String formatString, Object... params) {
        // With no arguments the string is returned untouched, so a literal '%' in a plain message
        // is never parsed as a format specifier.
        if (params.length == 0) {
            return formatString;
        }
        try {
            return StringUtils.format(formatString, params);
        } catch (Throwable t) {
            ((ErrorLogger) ServiceLocator.getInstance(3, BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext)).logSoftError("UPDATE_INVALID_FORMAT_STRING", formatString, t);
            return formatString;
        }
    }

    String describeUpdate(String why, UpdateInfo update) {
        // The update's text is escaped before it is passed as a format argument.
        return formatMessage("%s, update: %s", why, UpdateManager.percentEscaper.escape(update.toString()));
    }

    String describeUpdate(String why, UpdateInfo update, UpdateModuleInfo module) {
        return formatMessage("%s, update: %s, module: %s", why, UpdateManager.percentEscaper.escape(update.toString()), UpdateManager.percentEscaper.escape(module.toString()));
    }

    String describeInstallerUpdate(String why, UpdateInfo update) {
        String updateInfo = UpdateManager.percentEscaper.escape(update.toString());
        // The installer status is inserted between the reason and the update, as either the
        // describeInstalledPackage text or "not installed".
        return formatMessage("%s, installer:%s update: %s", why, describeInstalledPackage(SdkConstants.INSTALLER_PACKAGE), updateInfo);
    }

    String describeInstalledPackage(String packageName) {
        try {
            PackageInfo packageInfo = ((PackageManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext)).getPackageInfo(packageName, 0);
            // Produces "<versionCode> (source=<installer package>, update_ts=<lastUpdateTime>)".
            // This calls StringUtils.format directly, not formatMessage.
            return StringUtils.format("%d (source=%s, update_ts=%s)", Integer.valueOf(packageInfo.versionCode), ((PackageEnumerator) ServiceLocator.getInstance(4, BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this.injectionContext)).getInstallerPackageName2(packageName), Long.valueOf(packageInfo.lastUpdateTime));
        } catch (PackageManager.NameNotFoundException e) {
            return "not installed";
        }
    }

    boolean verifyBinaryHash(File file, String expectedHash) {
        // With the flag off, verification is skipped and every file passes.
        if (!((FeatureFlags) ServiceLocator.getInstance(1, BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext)).isEnabled("appmanager_verify_binary_hash")) {
            return true;
        }
        // Once verification is on, a missing expected hash rejects the file.
        if (expectedHash == null) {
            return false;
        }
        // The expected string must equal the file's SHA-256 text exactly, because String.equals is
        // case-sensitive.
        return expectedHash.equals(HashUtil.sha256File(file));
    }

    /**
     * Outside debug builds this is always false. In a debug build it returns true for this app's
     * own package while the self_update preference is false or unset, and for the installer while
     * installer_update is false or unset. For any other package it returns false.
     */
    protected boolean isDebugUpdateDisabled(String packageName) {
        if (!DebugFlags.isDebugBuild()) {
            return false;
        }
        boolean disableSelfUpgrade = ((SharedPreferences) ServiceLocator.getInstance(5, BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext)).getBoolean("/oxygen/app_manager/debug/self_update", false);
        boolean disableInstallerUpgrade = ((SharedPreferences) ServiceLocator.getInstance(5, BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext)).getBoolean("/oxygen/app_manager/debug/installer_update", false);
        if (((Context) ServiceLocator.getInstance(6, BindingIds.BindingKeys.CONTEXT, this.injectionContext)).getPackageName().equals(packageName)) {
            return !disableSelfUpgrade;
        }
        if (SdkConstants.INSTALLER_PACKAGE.equals(packageName)) {
            return !disableInstallerUpgrade;
        }
        return false;
    }

    boolean isHashMatching(String packageName, String expectedSha, String downloadedSha) {
        // A missing hash on either side counts as no match.
        if (expectedSha == null || downloadedSha == null) {
            return false;
        }
        // The app manager and installer packages never report a match, whatever the hashes are.
        if (SdkConstants.APP_MANAGER_PACKAGE.equals(packageName)) {
            return false;
        }
        if (SdkConstants.INSTALLER_PACKAGE.equals(packageName)) {
            return false;
        }
        return expectedSha.equals(downloadedSha);
    }

    protected boolean isOlderThanInstalled(String packageName, int updateRevisionCode) {
        Optional<Integer> installedVersionCode = getInstalledVersionCode(packageName);
        // Returns true only when an installed version exists and is strictly below the update's
        // revision. For example, installed 100 with update 101 gives true, installed 101 gives
        // false, and not installed gives false.
        if (!installedVersionCode.isPresent() || installedVersionCode.get().intValue() >= updateRevisionCode) {
            return false;
        }
        return true;
    }

    protected Optional<Integer> getInstalledVersionCode(String packageName) {
        PackageEnumerator.PackageFilter filter = PackageEnumerator.PackageFilter.EXCLUDE_PRELOADED_STUBS;
        // This app, the installer and first-party packages are looked up with preloaded stubs
        // included. For other packages stubs are excluded, so a package present only as a stub
        // reads as absent.
        if (packageName.equals(((Context) ServiceLocator.getInstance(6, BindingIds.BindingKeys.CONTEXT, this.injectionContext)).getPackageName()) || packageName.equals(SdkConstants.INSTALLER_PACKAGE) || ((FirstPartyDetector) ServiceLocator.getInstance(7, BindingIds.BindingKeys.FIRST_PARTY_DETECTOR, this.injectionContext)).isFirstPartyPackage(packageName)) {
            filter = PackageEnumerator.PackageFilter.INCLUDE_ALL;
        }
        Optional<PackageInfo> packageInfo = ((PackageEnumerator) ServiceLocator.getInstance(4, BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this.injectionContext)).getFilteredPackageInfo(packageName, filter, 0);
        if (packageInfo.isPresent()) {
            return Optional.of(Integer.valueOf(packageInfo.get().versionCode));
        }
        return Optional.absent();
    }

    protected UpdateInfoContract.UseInstallerApi detectInstallerApi() {
        PreloadSdkInfo sdkInfo = ((SdkStatusCollector) ServiceLocator.getInstance(8, BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, this.injectionContext)).getPreloadSdk();
        DebugLogger.debug("UpdateManagerUtils", "detectInstallerApi: Installer API is %s", sdkInfo.sdkType.name());
        // Tritium and device-owner SDKs map straight to their API. Oculus and preload-program SDKs
        // are decided by the SDK's supported versions, and anything else falls back to the
        // installer contract.
        switch (sdkInfo.sdkType) {
            case TRITIUM:
                return UpdateInfoContract.UseInstallerApi.TRITIUM;
            case FACEBOOK_DEVICE_OWNER:
                return UpdateInfoContract.UseInstallerApi.DEVICEOWNER;
            case OCULUS:
            case FACEBOOK_PRELOAD_PROGRAM:
                return detectInstallerApiFromSdk(sdkInfo);
            default:
                return detectInstallerApiFromContract();
        }
    }

    private UpdateInfoContract.UseInstallerApi detectInstallerApiFromSdk(PreloadSdkInfo sdkInfo) {
        // Below version 2 the service API is used. At version 2 or higher, PROVIDER_V2 needs both
        // the flag and version 6. For example, version 5 with the flag on gives PROVIDER.
        if (!sdkInfo.supportsApiVersion(2)) {
            return UpdateInfoContract.UseInstallerApi.SERVICE;
        }
        if (!((FeatureFlags) ServiceLocator.getInstance(1, BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext)).isEnabled("appmanager_installer_v2_api") || !sdkInfo.supportsApiVersion(6)) {
            return UpdateInfoContract.UseInstallerApi.PROVIDER;
        }
        return UpdateInfoContract.UseInstallerApi.PROVIDER_V2;
    }

    private UpdateInfoContract.UseInstallerApi detectInstallerApiFromContract() {
        int apiVersion = InstallerContract.getApiVersion((PackageManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext));
        // A -1 result gives SERVICE, the same outcome as any version below 2.
        if (apiVersion == -1) {
            return UpdateInfoContract.UseInstallerApi.SERVICE;
        }
        if (apiVersion < 2) {
            return UpdateInfoContract.UseInstallerApi.SERVICE;
        }
        // Uses the same thresholds as detectInstallerApiFromSdk, 2 and 6, but they come from the
        // installer contract version.
        if (((FeatureFlags) ServiceLocator.getInstance(1, BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext)).isEnabled("appmanager_installer_v2_api") && apiVersion >= 6) {
            return UpdateInfoContract.UseInstallerApi.PROVIDER_V2;
        }
        return UpdateInfoContract.UseInstallerApi.PROVIDER;
    }

    protected String getUpdateFileName(UpdateInfo update) {
        // The name is built from update id, package name and revision, then ".apk" is added, so it
        // differs between revisions of the same package.
        return ((SafeFileNameUtil) ServiceLocator.getInstance(9, BindingIds.BindingKeys.SAFE_FILE_NAME_UTIL, this.injectionContext)).getSafeFileName(String.valueOf(update.getUpdateId()), update.getPackageName(), String.valueOf(update.getRevision())) + ".apk";
    }

    String getUpdateKey(UpdateInfo updateInfo, UpdateModuleInfo module) {
        // Adds module id, module name and module revision code to the update fields, so each
        // module of one update gets its own key. getUpdateModuleFileName reuses this key.
        return ((SafeFileNameUtil) ServiceLocator.getInstance(9, BindingIds.BindingKeys.SAFE_FILE_NAME_UTIL, this.injectionContext)).getSafeFileName(String.valueOf(updateInfo.getUpdateId()), String.valueOf(module.getModuleId()), updateInfo.getPackageName(), String.valueOf(updateInfo.getRevision()), module.getName(), String.valueOf(module.getRevisionCode()));
    }

    String getUpdateModuleFileName(UpdateInfo updateInfo, UpdateModuleInfo module) {
        return getUpdateKey(updateInfo, module) + ".apk";
    }

    /**
     * Each message goes to both the debug log and the soft-error logger under the given key, with
     * the same formatted text.
     */
    void logError(String key, Throwable t, String description, Object... params) {
        String message = formatMessage(description, params);
        DebugLogger.error("UpdateManagerUtils", t, message);
        ((ErrorLogger) ServiceLocator.getInstance(3, BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext)).logSoftError(key, message, t);
    }

    protected void logMessage(String key, String description, Object... params) {
        // Same path as logError with no throwable attached.
        logError(key, (Throwable) null, description, params);
    }

    protected boolean isPackageDisabled(String packageName) {
        // INCLUDE_ALL is used so that preloaded stubs are found too.
        Optional<PackageInfo> packageInfo = ((PackageEnumerator) ServiceLocator.getInstance(4, BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this.injectionContext)).getFilteredPackageInfo(packageName, PackageEnumerator.PackageFilter.INCLUDE_ALL, 0);
        if (packageInfo.isPresent()) {
            return !packageInfo.get().applicationInfo.enabled;
        }
        // A package that cannot be found is treated as disabled.
        return true;
    }
}
