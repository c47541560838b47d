package com.facebook.oxygen.appmanager.firstparty.store;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.detection.FirstPartyDetector;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsStorage;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;

import java.util.ArrayList;
import java.util.List;

/** The first-party apps on this device. */
public class FirstPartyAppStore {
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<FirstPartyDetector> firstPartyDetector;
  private final Provider<ManagedAppsStorage> managedApps;

  public static final FirstPartyAppStore create(InjectionContext injector, Object unused) {
    return new FirstPartyAppStore(injector);
  }

  public FirstPartyAppStore(InjectionContext injector) {
    packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injector);
    firstPartyDetector = InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_DETECTOR, injector);
    managedApps = InjectorRegistry.getProvider(BindingIds.BindingKeys.MANAGED_APPS_STORAGE_ID, injector);
  }

  public boolean isFirstPartyPackage(String packageName) {
    return firstPartyDetector.get().isFirstPartyPackage(packageName);
  }

  /** Packages that are not first party are kept out of the app manager's actions. */
  public boolean isBlocked(String packageName) {
    return !isFirstPartyPackage(packageName);
  }

  /** Whether the managed apps table holds the package with this signature hash. */
  public boolean isManaged(String packageName, String signatureHash) {
    return managedApps.get().findApp(packageName, signatureHash).isPresent();
  }

  /** The installed first-party packages, with their meta-data. */
  public List<PackageInfo> getInstalledPackages() {
    List<PackageInfo> result = new ArrayList<>();
    for (PackageInfo info : packageEnumerator.get().getFilteredPackages(
        PackageEnumerator.PackageFilter.INCLUDE_ALL, PackageManager.GET_META_DATA)) {
      if (isFirstPartyPackage(info.packageName)) {
        result.add(info);
      }
    }
    return result;
  }

  /** The installed first-party packages that the managed apps table holds. */
  public List<PackageInfo> getManagedApps() {
    List<PackageInfo> result = new ArrayList<>();
    for (PackageInfo info : getInstalledPackages()) {
      if (isManaged(info.packageName, packageEnumerator.get().getSignatureHash(info.packageName))) {
        result.add(info);
      }
    }
    return result;
  }
}
