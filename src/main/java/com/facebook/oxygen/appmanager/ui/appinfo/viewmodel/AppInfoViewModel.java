/*
 * Decides whether the app info screen may open for one package. setPackage stores the PackageInfo,
 * clears signatureVerified and fetches the package's signature hash. verifyFirstPartyAsync then
 * runs FirstPartyCheckTask on a background executor, which sets signatureVerified from the
 * first-party store. isAllowed needs the experiment enabled, a verified signature, a package other
 * than the app manager or installer, and a major version at or above that package's minimum.
 * Callers therefore call setPackage, wait for the verification future, then call isAllowed.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.viewmodel;

import android.content.pm.PackageInfo;

import androidx.lifecycle.ViewModel;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.ui.appinfo.experiments.AppInfoExperiments;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.regex.PatternSyntaxException;

/**
 * View model for the app info screen.
 * Decides whether app info is available for the current package.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class AppInfoViewModel extends ViewModel {
  /**
   * Package-private so FirstPartyCheckTask can query it.
   */
  final Provider<FirstPartyAppStore> firstPartyChecker;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<AppInfoExperiments> appInfoExperiments;
  private final Provider<ListeningExecutorService> backgroundExecutor;

  /**
   * Sentinel for a missing or unparsable version name; it never meets a minimum.
   */
  final int unknownVersion = -1;
  private InjectionContext injectionContext;

  // properties
  boolean signatureVerified;
  String signatureHash;
  PackageInfo packageInfo;

  public static final AppInfoViewModel createInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AppInfoViewModel(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppInfoViewModel(InjectionContext injector) {
    this.firstPartyChecker =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_APP_STORE, injectionContext);
    this.packageEnumerator =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionContext);
    this.appInfoExperiments =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_INFO_EXPERIMENTS, injectionContext);
    this.backgroundExecutor =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Resetting signatureVerified first means a newly set package is never allowed until it has been
   * verified again.
   */
  public void setPackage(PackageInfo packageInfo) {
    this.signatureVerified = false;
    this.packageInfo = packageInfo;
    // packageInfo must be non-null here, since its packageName is read.
    this.signatureHash = packageEnumerator.get().getSignatureHash(packageInfo.packageName);
  }

  public boolean isAllowed() {
    boolean allowed = false;
    if (packageInfo != null && this.appInfoExperiments.get().isEnabled()) {
      boolean isSdk =
          SdkConstants.APP_MANAGER_PACKAGE.equals(packageInfo.packageName)
              || SdkConstants.INSTALLER_PACKAGE.equals(packageInfo.packageName);
      boolean versionSupported = isVersionSupported();

      allowed = signatureVerified && !isSdk && versionSupported;
    }

    return allowed;
  }

  /**
   * Checks in the background if the package belongs to first party apps.
   */
  public ListenableFuture<Void> verifyFirstPartyAsync() {
    // The future completes with null; the result arrives only as the side effect on
    // signatureVerified.
    return backgroundExecutor.get().submit(new FirstPartyCheckTask(this));
  }

  /**
   * Minimum supported version for current package.
   */
  private int getRequiredVersion() {
    if (packageInfo == null) {
      return appInfoExperiments.get().maxVersion;
    } else {
      // A String switch matches with equals, so only exact package names match; every other
      // package gets maxVersion and is therefore unsupported.
      switch (packageInfo.packageName) {
        case "com.facebook.katana":
          return appInfoExperiments.get().getKatanaMinVersion();
        case "com.facebook.lite":
          return appInfoExperiments.get().getLiteMinVersion();
        case "com.instagram.android":
          return appInfoExperiments.get().getInstagramMinVersion();
        case "com.instagram.lite":
          return appInfoExperiments.get().getInstagramLiteMinVersion();
        case "com.facebook.orca":
          return appInfoExperiments.get().getMessengerMinVersion();
        case "com.facebook.mlite":
          return appInfoExperiments.get().getMLiteMinVersion();
        case "com.facebook.services":
        // Both package names share the same minimum.
        case "com.facebook.services.dev":
          return appInfoExperiments.get().getServicesMinVersion();
        default:
          return appInfoExperiments.get().maxVersion;
      }
    }
  }

  private int getMajorVersion() {
    if (packageInfo == null) {
      return unknownVersion;
    }
    try {
      final String[] tokens = packageInfo.versionName.split("\\.", 2);
      return Integer.parseInt(tokens[0]);
    } catch (NumberFormatException | PatternSyntaxException  |NullPointerException ignore) {
      // Invalid version number, will always be prohibited.
      return unknownVersion;
    }
  }

  private boolean isVersionSupported() {
    // Unsupported if no minimum version is configured or the package version is unknown.
    final int requiredVersion = getRequiredVersion();
    final int packageVersion = getMajorVersion();
    // Example: with a minimum of 240, version "245.0" passes and "239.1" fails; with no minimum
    // configured (maxVersion) every version fails.
    return requiredVersion != appInfoExperiments.get().maxVersion &&
        packageVersion != unknownVersion &&
        packageVersion >= requiredVersion;
  }
}
