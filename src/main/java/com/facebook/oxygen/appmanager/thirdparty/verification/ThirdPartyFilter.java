/*
 * Builds the list of installed packages that the app manager should manage as third-party. A
 * package qualifies only if the allowed installer installed it, it has exactly one signing
 * certificate, that certificate's hash is not first-party, its name is not a first-party package,
 * and the signature verifier does not accept its APK. All package-manager queries run inside a
 * GuardedPackageManager suppression scope, and the caller must be off the main thread.
 * Dependencies are lazy providers resolved on first use.
 */
package com.facebook.oxygen.appmanager.thirdparty.verification;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

/**
 * Filter for retrieving third party packages that should be managed by the App Manager
 */
public class ThirdPartyFilter {
  /**
   * The set holds one entry, so a package is kept only when its installer name equals
   * SdkConstants.INSTALLER_PACKAGE. A null installer name is not in the set, so that package is
   * skipped.
   */
  private static final ImmutableSet<String> ALLOWED_INSTALLERS =
      ImmutableSet.of(SdkConstants.INSTALLER_PACKAGE);

  private final Provider<PackageManager> packageManager;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<ThreadEnforcer> threadEnforcer;
  private final Provider<FirstPartyAppStore> firstPartyAppStore;
  private final Provider<FirstPartyPackageChecker> firstPartyPackageChecker;
  private final Provider<SignatureVerifier> verifier;
  private InjectionContext injectionContext;

  public static final ThirdPartyFilter create(
      InjectionContext injectionContext2, Object requestingClass) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new ThirdPartyFilter(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ThirdPartyFilter(InjectionContext injectionContext2) {
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext);
    packageEnumerator = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this.injectionContext);
    threadEnforcer = InjectorRegistry.getLazy(BindingIds.BindingKeys.THREAD_ENFORCER, this.injectionContext);
    firstPartyAppStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, this.injectionContext);
    firstPartyPackageChecker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_PACKAGE_CHECKER_ID, this.injectionContext);
    verifier = InjectorRegistry.getLazy(BindingIds.BindingKeys.SIGNATURE_VERIFIER_ID, this.injectionContext);
    injectionContext = new InjectionContext(0, injectionContext2);
  }


  /**
   * Retrieve third party packages installed on the system.
   *
   * @return list of third party {@link PackageInfo} installed on the system.
   */
  public List<PackageInfo> getThirdPartyPackages() {
    threadEnforcer.get().assertNotMainThread();

    List<PackageInfo> packages = Lists.newArrayList();
    // The try-with-resources closes the suppression scope once the loop ends, even if an exception
    // escapes, so the suppression covers exactly the queries made in this block.
    try (GuardedPackageManager.SuppressionScope suppressionScope = GuardedPackageManager.suppress()) {
      // The first listing uses flags 0, which carries no signatures. Each candidate is therefore
      // fetched again below with GET_SIGNATURES and GET_META_DATA.
      List<PackageInfo> allPackages = packageManager.get().getInstalledPackages(0);
      for (PackageInfo pkg : allPackages) {
        String installerPackageName =
            packageEnumerator.get().getInstallerPackageName2(pkg.packageName);
        if (!ALLOWED_INSTALLERS.contains(installerPackageName)) {
          continue;
        }

        PackageInfo packageInfo;
        try {
          packageInfo =
              packageManager.get().getPackageInfo(
                  pkg.packageName, PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
          // A package uninstalled between the listing and this lookup is skipped, not reported.
          continue;
        }

        // Packages with no signatures, or with more than one, are excluded because only a single
        // certificate can be hashed and compared below.
        if (packageInfo.signatures == null || packageInfo.signatures.length != 1) {
          continue;
        }

        // The first-party check compares against the Base64 form of the certificate's SHA-1
        // digest, so stored first-party hashes must use the same encoding.
        String signatureHash = HashUtil.sha1Base64(packageInfo.signatures[0].toByteArray());
        // Skip first-party signatures, first-party packages and packages that pass verification.
        if (firstPartyPackageChecker.get().isFirstPartySignature(signatureHash)
            || firstPartyAppStore.get().isFirstPartyPackage(packageInfo.packageName)
            || isVerified(packageInfo)) {
          continue;
        }

        // For example, a package from the allowed installer with one certificate, an unknown hash,
        // a non-first-party name, and an APK the verifier rejects is added to the result.
        packages.add(packageInfo);
      }
    }

    return packages;
  }

  /**
   * Any failure counts as not verified: a missing package or any exception from the verifier
   * returns false. Because the caller skips only verified packages, such a package stays in the
   * managed list.
   */
  private boolean isVerified(PackageInfo packageInfo) {
    ApplicationInfo applicationInfo;
    try {
      applicationInfo =
          packageManager.get().getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    try {
      File sourcePath = new File(applicationInfo.sourceDir);
      // The verifier checks the APK file at sourceDir, not the PackageInfo signatures already
      // read.
      return verifier.get().verify(sourcePath).verified;
    } catch (Exception e) {
      return false;
    }
  }
}
