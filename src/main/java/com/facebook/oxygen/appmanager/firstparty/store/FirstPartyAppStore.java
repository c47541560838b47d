package com.facebook.oxygen.appmanager.firstparty.store;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.config.model.FirstPartyEntry;
import com.facebook.oxygen.appmanager.firstparty.detection.FirstPartyDetector;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsStorage;
import com.facebook.oxygen.appmanager.firstparty.managedapps.contract.ManagedApp;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

  /** Whether the managed apps table holds the installed package with its current signature. */
  public boolean isManaged(String packageName) {
    return isManaged(packageName, packageEnumerator.get().getSignatureHash(packageName));
  }

  /** The first-party package names this app manager knows. */
  public Set<String> getKnownPackageNames() {
    return FirstPartyPackages.firstPartyPackages;
  }

  /**
   * The managed state a first-party app reported about itself; absent while it has reported none
   * (no app reports one to this store).
   */
  public Optional<Boolean> getFirstPartyManagedState(String packageName) {
    return Optional.absent();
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

  /**
   * The installed packages whose releases the update query asks for: the first-party packages and
   * the platform packages (the app manager and its installer), whose releases are self-updates.
   */
  public List<PackageInfo> getUpdatablePackages() {
    List<PackageInfo> result = new ArrayList<>();
    for (PackageInfo info : packageEnumerator.get().getFilteredPackages(
        PackageEnumerator.PackageFilter.INCLUDE_ALL, PackageManager.GET_META_DATA)) {
      if (isFirstPartyPackage(info.packageName)
          || SdkConstants.APP_MANAGER_PACKAGE.equals(info.packageName)
          || SdkConstants.INSTALLER_PACKAGE.equals(info.packageName)) {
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

  /**
   * Replaces the managed apps table with the list the server's contract sends. Each app is held
   * with the signature of its installed copy, for all install locations; apps not installed are
   * left out.
   */
  public void updateManagedApps(ImmutableList<FirstPartyEntry> entries) {
    List<ManagedApp> apps = new ArrayList<>();
    for (FirstPartyEntry entry : entries) {
      String signatureHash = packageEnumerator.get().getSignatureHash(entry.packageName);
      if (signatureHash != null) {
        apps.add(new ManagedApp(entry.packageName, signatureHash, 0));
      }
    }
    managedApps.get().saveAll(apps);
  }
}
