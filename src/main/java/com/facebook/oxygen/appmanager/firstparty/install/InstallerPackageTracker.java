/*
 * Persists in SharedPreferences the set of package names installed through the installer named by
 * SdkConstants.INSTALLER_PACKAGE, together with a timestamp from the first time tracking ran. A
 * package joins the set when an install callback reports that installer, or when an update flow
 * finishes a successful install that is not a reinstall. It leaves the set on a removal callback,
 * or when removeUninstalledPackages finds it gone. Every change reads a fresh copy of the set,
 * edits it and writes it back with apply. Several entry points call ensureInstalledDate first, so
 * whichever runs first sets the timestamp.
 */
package com.facebook.oxygen.appmanager.firstparty.install;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.sdk.constants.SdkConstants;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks packages installed by OXP installer
 */
public class InstallerPackageTracker implements LowPriorityInitializer {
    private static final String PACKAGES_INSTALLED_BY_OXP_INSTALLER_KEY =
            "/appmanager/firstparty/analytics/package_installed_by_oxp_installer";
    /**
     * The first-run timestamp is a separate preference entry whose key is the set's key with a
     * suffix appended.
     */
    private static final String INSTALLED_DATE_KEY = PACKAGES_INSTALLED_BY_OXP_INSTALLER_KEY +
            "/appmanager_installed_date";

    private final Provider<SharedPreferences> prefs;
    private final Provider<PackageEnumerator> packageEnumerator;
    private final Provider<PackageManager> packageManager;
    private final Provider<Clock> clock;
    private InjectionContext injectionScope;

    public static final InstallerPackageTracker createInstance(InjectionContext scope, Object unused) {
        try {
            InjectorRegistry.enterScope(scope);
            return new InstallerPackageTracker(scope);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public InstallerPackageTracker(InjectionContext scope) {
        this.prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionScope);
        this.packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionScope);
        this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
        this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK, injectionScope);
        this.injectionScope = new InjectionContext(0, scope);
    }

    @Override
    public void run() {
        // This will set the installed date to the first time AppManager runs, so we can roughly
        // determine the date AppManager initialized for the first time.
        ensureInstalledDate();
    }

    /**
     * Stamps the date if it is unset, then tracks the package only when the installer reported by
     * PackageEnumerator equals SdkConstants.INSTALLER_PACKAGE. A null installer fails the equals
     * check and is ignored.
     */
    public void onPackageInstalled(String packageName) {
        ensureInstalledDate();
        String installerPackageName = packageEnumerator.get().getInstallerPackageName2(packageName);
        if (!SdkConstants.INSTALLER_PACKAGE.equals(installerPackageName)) {
            return;
        }

        addTrackedPackage(packageName);
    }

    public void onPackageRemoved(String packageName) {
        removeTrackedPackage(packageName);
    }

    /**
     * All conditions must hold: the state field changed, the info is final, the flow is INSTALL,
     * the state is SUCCESS, the snapshot is not a reinstall, and the snapshot's scope lookup with
     * APP does not return MODULE. Any other change leaves the set untouched.
     */
    public void onInfoStateChanged(UpdateInfo info, Set<String> changedFields) {
        if (changedFields.contains("state") &&
                info.isFinal() &&
                info.getFlow() == UpdateInfoContract.Flow.INSTALL &&
                info.getState() == UpdateInfoContract.UpdateState.SUCCESS &&
                !info.getSnapshot().isReinstall() &&
                info.getSnapshot().getScope(UpdateInfoContract.Scope.APP) != UpdateInfoContract.Scope.MODULE) {
            // We have successfully installed an app, so add it to the tracked packages
            addTrackedPackage(info.getPackageName());
        }
    }

    // The tracked package list does not get cleaned up by itself, so it can contain packages which
    // have been uninstalled.
    public void removeUninstalledPackages() {
        ensureInstalledDate();

        // The loop runs over the copy returned by getTrackedPackages, so removeTrackedPackage can
        // rewrite the stored set during iteration. Any package the manager no longer finds is
        // dropped.
        for (String packageName : getTrackedPackages()) {
            try {
                packageManager.get().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                removeTrackedPackage(packageName);
            }
        }
    }

    /**
     * Returns a new mutable HashSet on each call, because the set that SharedPreferences returns
     * must not be modified. Callers may edit the result, but changes reach storage only through
     * addTrackedPackage or removeTrackedPackage.
     */
    public Set<String> getTrackedPackages() {
        final Set<String> stored =
        prefs.get().getStringSet(PACKAGES_INSTALLED_BY_OXP_INSTALLER_KEY, new HashSet<String>());

        if (stored != null) {
            return new HashSet<>(stored);
        }

        return new HashSet<>();
    }

    /**
     * Does a read-modify-write of the whole set. Adding a name that is already present leaves the
     * set unchanged but still writes it.
     */
    void addTrackedPackage(String packageName) {
        Set<String> trackedPackages = getTrackedPackages();
        trackedPackages.add(packageName);
        prefs.get().edit().putStringSet(PACKAGES_INSTALLED_BY_OXP_INSTALLER_KEY, trackedPackages)
                .apply();
    }

    /**
     * Writes only when the name is present, so removing an untracked package makes no preference
     * edit.
     */
    void removeTrackedPackage(String packageName) {
        Set<String> trackedPackages = getTrackedPackages();
        if (!trackedPackages.isEmpty() && trackedPackages.contains(packageName)) {
            trackedPackages.remove(packageName);
            prefs.get().edit().putStringSet(PACKAGES_INSTALLED_BY_OXP_INSTALLER_KEY, trackedPackages)
                    .apply();
        }
    }

    /**
     * 0 is the default returned when no date was saved, so the first call stores the clock time
     * and later calls keep it.
     */
    public void ensureInstalledDate() {
        if (getInstalledDate() == 0) {
            saveInstalledDate();
        }
    }

    /**
     * Overwrites any existing date unconditionally; ensureInstalledDate is the guarded entry
     * point.
     */
    public void saveInstalledDate() {
        prefs.get().edit().putLong(INSTALLED_DATE_KEY, clock.get().now()).apply();
    }

    public long getInstalledDate() {
        return prefs.get().getLong(INSTALLED_DATE_KEY, 0);
    }
}
