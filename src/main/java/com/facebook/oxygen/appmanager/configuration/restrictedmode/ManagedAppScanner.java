package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.sdk.constants.SdkConstants;

import java.util.List;

/**
 * Scans the device for installed managed (first-party) applications.
 * <p/>
 * This class gets driven by a {@link NoManagedAppPeriodicWork}.
 */
public class ManagedAppScanner {

  /**
   * Like the app manager's other own packages, this one never counts as managed.
   */
  private static final String redirectPackage = SdkConstants.APP_MANAGER_PACKAGE + ".redirect";

  private final Lazy<RestrictedModeResetStore> restrictedModeTimes;
  private final Lazy<FirstPartyPackageChecker> firstPartyFilter;
  private final Lazy<PackageEnumerator> packageEnumerator;
  private final Lazy<PackageManager> packageManager;
  private InjectionContext $injectionScope;

  /**
   * Creates an instance within the given injector's context.
   */
  public static final ManagedAppScanner newInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ManagedAppScanner(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  ManagedAppScanner(InjectionContext $injectionContext) {
    this.restrictedModeTimes = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, $injectionScope);
    this.firstPartyFilter =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, $injectionScope);
    this.packageEnumerator = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, $injectionScope);
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, $injectionScope);
    this.$injectionScope = new InjectionContext(0, $injectionContext);
  }

  /**
   * Assures that appropriate timestamps are updated if FoA (or is equivalent) is detected
   * (or not detected).
   */
  void reconcileState() {
    // Detect whether the RM data is correct.
    long lastDetectedTime = restrictedModeTimes.get().getNoFamilyDetectedTime();
    // Three cases: no stored time and no app records a detection; a found app clears the time; a
    // stored time with still no app is left alone, so the first detection time is kept and the
    // elapsed time keeps growing.
    boolean foundManagedApp = hasManagedAppInstalled();

    // RM data might be incorrect. Fix the state in storage.
    if (lastDetectedTime == 0 && !foundManagedApp) {
      restrictedModeTimes.get().markNoFamilyDetected();
    } else if (foundManagedApp) {
      restrictedModeTimes.get().clearNoFamilyDetectedTime();
    }
  }

  /**
   * Returns an indication as to whether there is a managed app (FoA or equivalent) installed (even
   * disabled) on the device.
   *
   * @return Is there a managed app installed (even disabled) on the device.
   */
  protected boolean hasManagedAppInstalled() {
    // Package manager queries run inside a suppression scope.
    try (GuardedPackageManager.SuppressionScope unused = GuardedPackageManager.suppress()) {
      // try-with-resources closes the suppression scope even on the early return below.
      List<PackageInfo> installed = packageManager.get().getInstalledPackages(0);

      for (PackageInfo packageInfo : installed) {
        // Returns on the first package that is both first-party signed and not a placeholder.
        if (isManagedPackage(packageInfo.packageName) && isNotPlaceholderVersion(packageInfo)) {
          return true;
        }
      }
    }

    return false;
  }

  protected boolean isManagedPackage(String packageName) {
    // These own packages never count as managed, whatever their signature.
    if (packageName.equals(redirectPackage) ||
        packageName.equals(SdkConstants.APP_MANAGER_PACKAGE) ||
        packageName.equals(SdkConstants.INSTALLER_PACKAGE) ||
        packageName.equals(SdkConstants.SERVICES_PACKAGE)) {
      return false;
    }

    String certificateSha256Fingerprint =
        packageEnumerator.get().getSignatureHash(packageName);
    // The signature hash from the enumerator decides; apart from the exclusions above, the package
    // name plays no part.
    return firstPartyFilter.get().isFirstPartySignature(certificateSha256Fingerprint);
  }

  private boolean isNotPlaceholderVersion(PackageInfo packageInfo) {
    // A versionCode of 1 counts as a placeholder, so such a package does not end the
    // no-managed-app period. The same rule filters the package list in
    // RevertToRestrictedModeAnalyticsLogger.
    return packageInfo.versionCode != 1;
  }
}
