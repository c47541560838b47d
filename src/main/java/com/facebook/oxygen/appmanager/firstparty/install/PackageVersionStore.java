/*
 * Holds the last known version code of first-party packages in a PackageVersionMap, loaded once at
 * construction from a JSON string in SharedPreferences. setVersionCode changes only the in-memory
 * map, and saveVersions serializes the whole map and writes it back, so callers pair the two.
 * updateVersionCodes refreshes every package in FirstPartyPackages.firstPartyPackages from
 * PackageInfoCache and then saves. JSON failures while reading or writing are logged as warnings,
 * not thrown.
 */
package com.facebook.oxygen.appmanager.firstparty.install;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packages.cache.PackageInfoCache;

import java.util.Iterator;

import org.json.JSONException;

// Stores versions of First party packages to track when they change
public class PackageVersionStore {
    private static final String PACKAGE_VERSIONS_KEY =
            "/appmanager/firstparty/analytics/current_package_versions";

    private final Provider<PackageInfoCache> packageInfos;
    private final Provider<SharedPreferences> prefs;
    private final Provider<ErrorLogger> errorReporter;
    private InjectionContext injectionScope;

    private PackageVersionMap versions;

    public static final PackageVersionStore createInstance(InjectionContext scope, Object unused) {
        try {
            InjectorRegistry.enterScope(scope);
            return new PackageVersionStore(scope);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PackageVersionStore(
            InjectionContext scope) {
        this.packageInfos = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_INFO_CACHE, injectionScope);
        this.prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionScope);
        this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
        this.injectionScope = new InjectionContext(0, scope);

        // Loading must come after the provider fields are assigned, because loadVersions uses
        // prefs and errorReporter.
        this.versions = loadVersions();
    }

    /**
     * Covers only the fixed list; entries set for other names through setVersionCode keep whatever
     * value they last had. A package the cache cannot find is recorded as UNKNOWN_VERSION, and the
     * map is saved once after the loop.
     */
    protected void updateVersionCodes() {
        Iterator iterator = FirstPartyPackages.firstPartyPackages.iterator();
        while (iterator.hasNext()) {
            String packageName = (String) iterator.next();
            try {
                setVersionCode(packageName,
                        packageInfos.get().getPackageInfo(packageName, 0).versionCode);
            } catch (PackageManager.NameNotFoundException ex) {
                setVersionCode(packageName, PackageVersionMap.UNKNOWN_VERSION);
            }
        }

        saveVersions();
    }

    public int getVersionCode(String packageName) {
        return versions.get(packageName);
    }

    public void setVersionCode(String packageName, int version) {
        versions.put(packageName, version);
    }

    /**
     * Writes the full map, -1 entries included, with apply. On a JSONException the failure is only
     * logged, and the previously stored string stays in place.
     */
    public void saveVersions() {
        try {
            final String versionMap = versions.toJson();

            prefs.get().edit()
                    .putString(PACKAGE_VERSIONS_KEY, versionMap)
                    .apply();
        } catch (JSONException ex) {
            errorReporter.get().logWarning("CATEGORY_SAVE_VERSIONS_TO_PREFS",
                    "Failed to save version codes to prefs");
        }
    }

    /**
     * A missing preference reads as null, which fromJson turns into an empty map. Unreadable JSON
     * is logged and also replaced by an empty map, so every version reads as unknown until it is
     * recorded again.
     */
    private PackageVersionMap loadVersions() {
        String versionMap = prefs.get().getString(PACKAGE_VERSIONS_KEY, null);

        try {
            return PackageVersionMap.fromJson(versionMap);
        } catch (JSONException ex) {
            errorReporter.get().logWarning("CATEGORY_READ_VERSIONS_FROM_PREFS",
                    "Failed to read version codes from prefs");

            return PackageVersionMap.createEmpty();
        }
    }
}
