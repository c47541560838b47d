/*
 * Exposes per-package first-party update settings to other apps through a content provider. A
 * query on package/<name> resolves the caller's package and signature, looks up the stored setting
 * (falling back to a shared master entry, then to defaults) and returns it as a one-row cursor
 * together with managed and ToS state. An update edits the same setting, or for the home app a
 * fixed group of system packages, saves the new settings and dispatches old/new pairs to settings
 * listeners. call() supports a forced update check, de-duplicated by request id, and a forced sync
 * check; insert and delete are rejected.
 */
package com.facebook.oxygen.appmanager.firstparty.settings;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.FirstPartyEvents;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsListenerDispatcher;
import com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsPair;
import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.firstparty.tos.TosManager;
import com.facebook.oxygen.appmanager.firstparty.tos.TosSubsystem;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class FirstPartySettingsProvider extends AbstractContentProvider {
    private final Provider<PackageManager> packageManager = InjectorRegistry.getLazy(BindingKeys.PACKAGE_MANAGER, this);
    private final Provider<PackageEnumerator> packageEnumerator = InjectorRegistry.getLazy(BindingKeys.PACKAGE_ENUMERATOR, this);
    private final Provider<SettingsStorage> settingsStorage = InjectorRegistry.getLazy(BindingKeys.SETTINGS_STORE_ID);
    private final Provider<FirstPartyAppStore> appStore = InjectorRegistry.getLazy(BindingKeys.FIRST_PARTY_CHECKER_ID, this);
    private final Provider<FirstPartySignatureVerifier> signatureVerifier = InjectorRegistry.getLazy(BindingKeys.SIGNATURE_VERIFIER_ID, this);
    private final Provider<ErrorLogger> errorLogger = InjectorRegistry.getLazy(BindingKeys.ERROR_LOGGER, this);
    private final Provider<SharedPreferences> preferences = InjectorRegistry.getLazy(BindingKeys.SHARED_PREFERENCES, this);
    private final Provider<TosManager> tosManager = InjectorRegistry.getLazy(BindingKeys.TOS_MANAGER_ID);
    private final Provider<UpdateServiceClient> updateManager = InjectorRegistry.getLazy(BindingKeys.UPDATE_MANAGER_ID);
    private final Provider<AnalyticsLogger> analyticsLogger = InjectorRegistry.getLazy(BindingKeys.ANALYTICS_LOGGER_ID, this);
    private final Provider<FirstPartyForceSyncManager> forceSyncManager = InjectorRegistry.getLazy(BindingKeys.FORCE_SYNC_MANAGER_ID);
    private final Provider<SettingsListenerDispatcher> settingsListenerDispatcher = InjectorRegistry.getLazy(BindingKeys.SETTINGS_REPOSITORY_ID);
    private UriMatcher uriMatcher;

    @Override
    protected void onInitialize() {
        // NO_MATCH is -1, so match returns -1 for anything but the one registered pattern; the *
        // wildcard matches exactly one path segment, so package/com.example matches and
        // package/a/b does not.
        this.uriMatcher = new UriMatcher(-1);
        this.uriMatcher.addURI(FirstPartySettingsUris.AUTHORITY, "package/*", 1);
    }

    @Override
    protected boolean isCallerAllowed() {
        // Access hinges only on verify() completing; whenever that call returns, the method
        // answers true.
        this.signatureVerifier.get().verify();
        return true;
    }

    @Override
    protected Cursor queryInternal(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugLogger.debug("FirstPartySettingsProvider", "doQuery() uri:%s", uri.toString());
        // Ownership is checked before the URI pattern, so an unowned package is refused with a
        // SecurityException even on a URI the matcher would reject.
        enforceCallerOwnsPackage(uri);
        if (this.uriMatcher.match(uri) == 1) {
            // Both the name and the signature come from the URI; for outside callers the signature
            // is always the installed package's hash.
            return queryForPackage(getPackageName(uri), getPackageSignature(uri));
        }
        this.errorLogger.get().logWarning("FirstPartySettingsProvider_UNRECOGNIZED_URI", uri.toString());
        throw new IllegalArgumentException("Unrecognized uri: " + uri);
    }

    private Cursor queryForPackage(String packageName, String packageSignature) {
        Optional<Setting> findSetting = this.settingsStorage.get().findSetting(packageName, packageSignature);
        // Lookup order is exact name and signature, then for any name starting with com.oculus the
        // shared #oculus_packages_master# entry with the same signature, then a default setting;
        // the cursor still reports the requested name and signature.
        if (!findSetting.isPresent() && packageName.startsWith("com.oculus")) {
            findSetting = this.settingsStorage.get().findSetting("#oculus_packages_master#", packageSignature);
        }
        Setting setting = findSetting.isPresent() ? findSetting.get() : Setting.createDefault(packageName, packageSignature);
        boolean isManaged = this.appStore.get().isManaged(packageName, packageSignature);
        boolean isUnrestricted = this.tosManager.get().isUnrestricted();
        boolean isPartnerTosEligible = this.tosManager.get().isPartnerTosEligible();
        if (DebugLogger.isLoggable(2)) {
            DebugLogger.verbose("FirstPartySettingsProvider", "doQueryForPackage(): ");
            DebugLogger.verbose("FirstPartySettingsProvider", "  packageName=%s", packageName);
            DebugLogger.verbose("FirstPartySettingsProvider", "  packageSignature=%s", packageSignature);
            DebugLogger.verbose("FirstPartySettingsProvider", "  isManaged=%s", Boolean.valueOf(isManaged));
            DebugLogger.verbose("FirstPartySettingsProvider", "  isAutoUpdatesEnabled=%s", Boolean.valueOf(setting.isFlag1()));
            DebugLogger.verbose("FirstPartySettingsProvider", "  isUpdateAvailableNotifEnabled=%s", Boolean.valueOf(setting.isFlag2()));
            DebugLogger.verbose("FirstPartySettingsProvider", "  isUpdateInstalledNotifEnabled=%s", Boolean.valueOf(setting.isFlag3()));
            DebugLogger.verbose("FirstPartySettingsProvider", "  getRolloutToken=%s", setting.getValue());
            DebugLogger.verbose("FirstPartySettingsProvider", "  isTosAccepted=%s", Boolean.valueOf(setting.isEnabled()));
            DebugLogger.verbose("FirstPartySettingsProvider", "  shouldAcceptTos=%s", Boolean.valueOf(isUnrestricted));
            DebugLogger.verbose("FirstPartySettingsProvider", "  shouldShowExplicitTos=%s", Boolean.valueOf(isPartnerTosEligible));
            DebugLogger.verbose("FirstPartySettingsProvider", "  isConsentEnabledWithExposureLogging=%s", Boolean.valueOf(false));
            DebugLogger.verbose("FirstPartySettingsProvider", "  hasMobileDataConsent=%s", Boolean.valueOf(false));
        }
        // Ten columns, matched one-for-one by position with the values in the row below, so adding
        // a column means adding a value at the same index.
        ArrayList arrayList = new ArrayList(Arrays.asList(FirstPartySettingsUris.Columns.PACKAGE_NAME, "signature", "is_managed", FirstPartySettingsUris.Columns.AUTO_UPDATES_ENABLED, FirstPartySettingsUris.Columns.UPDATE_AVAILABLE_NOTIF, FirstPartySettingsUris.Columns.UPDATE_INSTALLED_NOTIF, FirstPartySettingsUris.Columns.ROLLOUT_TOKEN, FirstPartySettingsUris.Columns.TOS_ACCEPTED, FirstPartySettingsUris.Columns.SHOULD_ACCEPT_TOS, FirstPartySettingsUris.Columns.SHOULD_SHOW_EXPLICIT_TOS));
        MatrixCursor matrixCursor = new MatrixCursor((String[]) arrayList.toArray(new String[arrayList.size()]));
        // Booleans are written as 1 or 0, so a managed package with auto-updates on gives
        // is_managed=1 and 1 in the auto-updates column; the rollout token is passed as stored.
        matrixCursor.addRow(new ArrayList(Arrays.asList(packageName, packageSignature, Integer.valueOf(isManaged ? 1 : 0), Integer.valueOf(setting.isFlag1() ? 1 : 0), Integer.valueOf(setting.isFlag2() ? 1 : 0), Integer.valueOf(setting.isFlag3() ? 1 : 0), setting.getValue(), Integer.valueOf(setting.isEnabled() ? 1 : 0), Integer.valueOf(isUnrestricted ? 1 : 0), Integer.valueOf(isPartnerTosEligible ? 1 : 0))));
        return matrixCursor;
    }

    @Override
    protected int updateInternal(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        enforceCallerOwnsPackage(uri);
        if (this.uriMatcher.match(uri) == 1) {
            String packageName = getPackageName(uri);
            String packageSignature = getPackageSignature(uri);
            // The mobile consent key is only logged as a warning; it is not applied to any
            // setting.
            if (contentValues.containsKey(FirstPartySettingsUris.Columns.MOBILE_CONSENT)) {
                this.errorLogger.get().logWarning("FirstPartySettingsProvider_MOBILE_CONSENT_INVALID_STATE", "Updating mobile consent but not enabled");
            }
            // Only com.oculus.home or com.oculus.horizon carrying the home signature fan out to
            // the whole group; any other caller edits just its own name and signature.
            if (isHomeSignature(packageName, packageSignature)) {
                return updateHomePackages(contentValues, packageSignature);
            }
            // A single-entry multimap lets the one-package case share applyUpdates with the group
            // case.
            ListMultimap<String, String> packages = ArrayListMultimap.create();
            packages.put(packageName, packageSignature);
            return applyUpdates(packages, contentValues);
        }
        this.errorLogger.get().logWarning("FirstPartySettingsProvider_UNRECOGNIZED_URI", uri.toString());
        throw new IllegalArgumentException("Unrecognized uri " + uri);
    }

    private boolean isHomeSignature(String packageName, String packageSignature) {
        return (packageName.equals("com.oculus.home") || packageName.equals("com.oculus.horizon")) && packageSignature.equals(FirstPartyPackageChecker.HOME_SIGNATURE);
    }

    // A change from the home app applies to the whole group of system packages
    private int updateHomePackages(ContentValues contentValues, String packageSignature) {
        // ListMultimap keeps both values for the master key, so the group has 11 entries: nine
        // packages plus the master entry under the home and under the system signature;
        // applyUpdates then returns 11.
        ListMultimap<String, String> packages = ArrayListMultimap.create();
        packages.put("com.oculus.home", packageSignature);
        packages.put("com.oculus.horizon", packageSignature);
        packages.put("com.oculus.systemactivities", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        packages.put("com.oculus.systemdriver", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        packages.put("com.oculus.rooms", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        packages.put("com.oculus.vrshell", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        packages.put("com.oculus.vrshell.home", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        packages.put("com.oculus.browser", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        packages.put("com.oculus.mediaplayer", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        packages.put("#oculus_packages_master#", FirstPartyPackageChecker.HOME_SIGNATURE);
        packages.put("#oculus_packages_master#", FirstPartyPackageChecker.SYSTEM_SIGNATURE);
        return applyUpdates(packages, contentValues);
    }

    /**
     * Applies only the keys present in the ContentValues to each entry's setting, leaving the
     * other fields as stored, and takes a snapshot before and after the edit. All new settings are
     * saved in one call, then listeners receive the before/after pairs. Returns the number of
     * entries, counting a key once per signature, so a single package gives 1 and the home group
     * 11.
     */
    private int applyUpdates(Multimap<String, String> packages, ContentValues contentValues) {
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        for (Map.Entry<String, String> entry : packages.entries()) {
            String key = entry.getKey();
            String value = entry.getValue();
            DebugLogger.verbose("FirstPartySettingsProvider", "doUpdateForPackage() packageName:%s, packageSignature:%s, values:{%s}", key, value, contentValues);
            Setting setting = getOrCreateSetting(key, value);
            // The snapshot taken before any change forms the old half of the pair passed to
            // listeners.
            Setting copyOf = Setting.copyOf(setting);
            if (contentValues.containsKey(FirstPartySettingsUris.Columns.AUTO_UPDATES_ENABLED)) {
                // Any nonzero integer means on and 0 means off; a null or non-numeric value makes
                // getAsInteger return null and the intValue() call throw.
                setting.setFlag1(contentValues.getAsInteger(FirstPartySettingsUris.Columns.AUTO_UPDATES_ENABLED).intValue() != 0);
            }
            if (contentValues.containsKey(FirstPartySettingsUris.Columns.UPDATE_AVAILABLE_NOTIF)) {
                setting.setFlag2(contentValues.getAsInteger(FirstPartySettingsUris.Columns.UPDATE_AVAILABLE_NOTIF).intValue() != 0);
            }
            if (contentValues.containsKey(FirstPartySettingsUris.Columns.UPDATE_INSTALLED_NOTIF)) {
                setting.setFlag3(contentValues.getAsInteger(FirstPartySettingsUris.Columns.UPDATE_INSTALLED_NOTIF).intValue() != 0);
            }
            if (contentValues.containsKey(FirstPartySettingsUris.Columns.ROLLOUT_TOKEN)) {
                setting.setValue(contentValues.getAsString(FirstPartySettingsUris.Columns.ROLLOUT_TOKEN));
            }
            if (contentValues.containsKey(FirstPartySettingsUris.Columns.TOS_ACCEPTED)) {
                boolean tosAccepted = contentValues.getAsInteger(FirstPartySettingsUris.Columns.TOS_ACCEPTED).intValue() != 0;
                setting.setEnabled(tosAccepted);
                // Acceptance is recorded with the ToS manager once per entry, so a home group
                // update records it for each of the 11 entries; setting the column to 0 clears the
                // flag without any record.
                if (tosAccepted) {
                    this.tosManager.get().recordAcceptance(TosSubsystem.FIRSTPARTY_ACTIVE, key);
                }
            }
            Setting copyOf2 = Setting.copyOf(setting);
            arrayList.add(copyOf2);
            arrayList2.add(new SettingsPair(copyOf, copyOf2));
        }
        // Storage is written first, so listeners run only after saveSettings returns.
        this.settingsStorage.get().saveSettings(arrayList);
        this.settingsListenerDispatcher.get().dispatch(arrayList2);
        return packages.size();
    }

    @Override
    protected Uri insertInternal(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Bundle callUnchecked(String method, String arg, Bundle bundle) {
        // Method names are compared exactly; anything else, including null, throws
        // IllegalArgumentException.
        if ("force_update_check".equals(method)) {
            return onForceUpdateCheck(bundle);
        }
        if ("force_sync_check".equals(method)) {
            return onForceSyncCheck(bundle);
        }
        throw new IllegalArgumentException("Unsupported: " + method);
    }

    private Bundle onForceUpdateCheck(Bundle bundle) {
        DebugLogger.debug("FirstPartySettingsProvider", "onForceUpdateCheck()");
        Bundle bundle2 = new Bundle();
        String requestId = getRequestId(bundle, "request_id");
        // Ignore a repeated request with the same id
        if (requestId.equals(this.preferences.get().getString("/oxygen/app_manager/firstpartysettings/force_update_requestid", null))) {
            DebugLogger.info("FirstPartySettingsProvider", "onForceUpdateCheck() Already received requestId=%s", requestId);
            return bundle2;
        }
        // The id is stored before the check is started, so a later call with the same id arriving
        // while the check runs is already dropped; apply() writes asynchronously.
        this.preferences.get().edit().putString("/oxygen/app_manager/firstpartysettings/force_update_requestid", requestId).apply();
        int callingUid = Binder.getCallingUid();
        String nameForUid = this.packageManager.get().getNameForUid(callingUid);
        EventBuilder log = this.analyticsLogger.get().log(FirstPartyEvents.forcedUpdateCheckEvent);
        // The event is built every time but logged only when sampled; the update check below runs
        // either way.
        if (log.isSampled()) {
            log.addParam("request_id", requestId);
            log.addParam("caller", nameForUid);
            log.log();
        }
        DebugLogger.info("FirstPartySettingsProvider", "Requesting update check on behalf of %s (request id: %s)", nameForUid, requestId);
        this.updateManager.get().checkUpdates();
        return bundle2;
    }

    private Bundle onForceSyncCheck(Bundle bundle) {
        DebugLogger.debug("FirstPartySettingsProvider", "onForceSyncCheck()");
        Bundle bundle2 = new Bundle();
        // Arguments are evaluated left to right, so a null bundle fails in getRequestId before
        // shouldWakeupDevice, which does not check for null, is reached.
        this.forceSyncManager.get().onForceSyncCheck(getRequestId(bundle, "request_id"), getMaxDelay(bundle), shouldWakeupDevice(bundle));
        return bundle2;
    }

    private String getRequestId(Bundle bundle, String key) {
        if (bundle == null) {
            throw new IllegalArgumentException("Arguments were not provided.");
        }
        String string = bundle.getString(key);
        // Null and empty ids are both rejected; the limit is inclusive, so a 1024-character id
        // passes and a 1025-character one throws.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Request id is missing.");
        } else if (string.length() <= 1024) {
            return string;
        } else {
            throw new IllegalArgumentException("Request id is too big.");
        }
    }

    private boolean shouldWakeupDevice(Bundle bundle) {
        return bundle.getBoolean("wakeup_device", false);
    }

    // Clamps the requested delay to the allowed range
    private long getMaxDelay(Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("Arguments were not provided.");
        }
        // A missing key yields MIN_DELAY; a value below MIN_DELAY is raised to it and one above
        // MAX_DELAY is lowered to it.
        long maxDelay = bundle.getLong("force_max_delay", FirstPartySettingsUris.Delays.MIN_DELAY);
        if (maxDelay < FirstPartySettingsUris.Delays.MIN_DELAY) {
            maxDelay = FirstPartySettingsUris.Delays.MIN_DELAY;
        }
        return maxDelay > FirstPartySettingsUris.Delays.MAX_DELAY ? FirstPartySettingsUris.Delays.MAX_DELAY : maxDelay;
    }

    @Override
    protected String getTypeInternal(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    String getPackageName(Uri uri) {
        // For package/<name> the last segment is the package name; a URI with no path or an empty
        // last segment is logged and rejected.
        String lastPathSegment = uri.getLastPathSegment();
        if (!StringUtils.isNullOrEmpty(lastPathSegment)) {
            return lastPathSegment;
        }
        this.errorLogger.get().logWarning("FirstPartySettingsProvider_ILLEGAL_ARGUMENT", "Package name is not specified: " + uri);
        throw new IllegalArgumentException("Package name is not specified.");
    }

    // Only in-process callers may pass the signature explicitly
    String getPackageSignature(Uri uri) {
        // Any other call, including an in-process one without the parameter, gets the signature
        // hash of the installed package named in the URI.
        if (Binder.getCallingPid() != Process.myPid() || !uri.getQueryParameterNames().contains("signature")) {
            return reportWakeup(getPackageName(uri));
        }
        return uri.getQueryParameter("signature");
    }

    void enforceCallerOwnsPackage(Uri uri) {
        int callingUid = Binder.getCallingUid();
        // Calls from this process skip every ownership check, including the ban on a signature
        // parameter.
        if (Binder.getCallingPid() == Process.myPid()) {
            return;
        }
        // Outside callers may not name a signature at all, so they cannot read or change settings
        // stored under another signature.
        if (uri.getQueryParameterNames().contains("signature")) {
            String nameForUid = this.packageManager.get().getNameForUid(callingUid);
            this.errorLogger.get().logWarning("FirstPartySettingsProvider_QUERY_WITH_SIGNATURE", nameForUid + " requested " + uri);
            throw new SecurityException("Signature-based queries are not allowed.");
        }
        String packageName = getPackageName(uri);
        String[] packagesForUid = this.packageManager.get().getPackagesForUid(callingUid);
        // A null package list becomes an empty set, so that caller is refused; a uid that holds
        // several packages may act for any of them.
        ImmutableSet ownedPackages = packagesForUid == null ? ImmutableSet.of() : ImmutableSet.copyOf(packagesForUid);
        if (ownedPackages.contains(packageName)) {
            return;
        }
        String message = "Caller " + this.packageManager.get().getNameForUid(callingUid) + " does not own " + packageName;
        this.errorLogger.get().logWarning("FirstPartySettingsProvider_UID_DOES_NOT_OWN_PACKAGE", message);
        throw new SecurityException(message);
    }

    String reportWakeup(String packageName) {
        // Two failure cases are told apart: null means the package is not installed and an empty
        // hash means its signature could not be read; both end in a SecurityException, and only a
        // non-empty hash is returned.
        String signatureHash = this.packageEnumerator.get().getSignatureHash(packageName);
        if (signatureHash == null) {
            this.errorLogger.get().logWarning("FirstPartySettingsProvider_PACKAGE_MISSING", "Package is missing: " + packageName);
            throw new SecurityException(packageName + " is not present on device.");
        } else if (!StringUtils.isNullOrEmpty(signatureHash)) {
            return signatureHash;
        } else {
            this.errorLogger.get().logWarning("FirstPartySettingsProvider_SIGNATURE_MISSING", "Signature is missing: " + packageName);
            throw new SecurityException("Failed to get signature hash for " + packageName);
        }
    }

    Setting getOrCreateSetting(String packageName, String packageSignature) {
        // Unlike queryForPackage there is no master-entry fallback, so an update targets the exact
        // name and signature pair, starting from a default setting if none is stored.
        Optional<Setting> findSetting = this.settingsStorage.get().findSetting(packageName, packageSignature);
        if (!findSetting.isPresent()) {
            return Setting.createDefault(packageName, packageSignature);
        }
        return findSetting.get();
    }

    @Override
    protected void dumpUnchecked(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        ArrayList arrayList = new ArrayList();
        Iterator<PackageInfo> it = this.appStore.get().getInstalledPackages().iterator();
        while (it.hasNext()) {
            String next = it.next().packageName;
            // Only installed packages that appear in the first-party package set are listed, in
            // the order the app store returns them.
            if (FirstPartyPackages.firstPartyPackages.contains(next)) {
                arrayList.add(next);
            }
        }
        printWriter.append((CharSequence) ("restricted mode (should accept tos): " + this.tosManager.get().isUnrestricted() + "\n"));
        printWriter.append((CharSequence) ("managed packages installed: " + arrayList + "\n"));
    }
}
