/*
 * Builds the set of signatures the installer requires: the fixed first-party set, plus the
 * signature of the platform package "android" when the package manager reports exactly one. The
 * package manager and error logger are resolved lazily from a child injection scope, so neither is
 * looked up until getRequiredSignatures runs. A failed lookup is logged as a warning and only
 * drops the platform signature; it never fails the call.
 */
package com.facebook.oxygen.appmanager.installer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableSet;

public class PlatformSignatureProvider {
  private static final String TAG =
      "com.facebook.oxygen.appmanager.installer.i";

  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<ErrorLogger> loggerProvider;
  private InjectionContext injectionScope;

  /**
   * Returns the instance the injector registry holds under the platform-signature-provider service
   * id for the given context.
   */
  public static final PlatformSignatureProvider getInstance(
      InjectionContext big) {
    return (PlatformSignatureProvider) InjectorRegistry.getInstance(

            InstallerModule.ServiceIds.PLATFORM_SIGNATURE_PROVIDER,

            big,

            null);

  }

  /**
   * Enters the given scope around the constructor, and the finally block exits it even if
   * construction throws.
   */
  public static final PlatformSignatureProvider createInstance(
      InjectionContext big,
      Object arg_) {
    try {

      InjectorRegistry.enterScope(
          big);

      return new PlatformSignatureProvider(
          big);

    } finally {

      InjectorRegistry.exitScope();

    }

  }

  /**
   * The child scope is created before the lazy lookups because both providers are bound to it.
   */
  public PlatformSignatureProvider(InjectionContext big) {
    injectionScope = new InjectionContext(

        0,

        big);
    packageManagerProvider = InjectorRegistry.getLazy(

        BindingIds.BindingKeys.PACKAGE_MANAGER,

        injectionScope);

    loggerProvider = InjectorRegistry.getLazy(

        BindingIds.BindingKeys.ERROR_LOGGER,

        injectionScope);

  }

  public ImmutableSet<Signature> getRequiredSignatures() {
    ImmutableSet.Builder<Signature> signatures =
        ImmutableSet.builder();
    signatures.addAll(SignatureSets.FIRST_PARTY_SIGNATURES);
    Signature platformSignature =
        getPlatformSignature();
    // When the platform signature is missing, the set holds only the first-party signatures.
    // ImmutableSet also drops a platform signature that equals one already added.
    if (platformSignature != null) {
      signatures.add(platformSignature);
    }
    return signatures.build();
  }

  private Signature getPlatformSignature() {
    PackageInfo platformPackageInfo;
    try {
      platformPackageInfo = packageManagerProvider.get().getPackageInfo("android", PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      loggerProvider.get()
          .logWarning(
              TAG,
              "Failed to retrieve package info for platform package.");
      return null;
    }

    Signature[] platformPackageSignatures = platformPackageInfo.signatures;
    // Example: a platform package that reports two signatures, or none, gives null here along with
    // the warning, rather than picking one of them.
    if (platformPackageSignatures == null ||
        platformPackageSignatures.length != 1 ||
        platformPackageSignatures[0] == null) {
      loggerProvider.get()
          .logWarning(TAG, "Platform package has invalid signature.");
      return null;
    }

    return platformPackageInfo.signatures[0];
  }
}
