package com.facebook.oxygen.appmanager.common.audit;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packageguard.PackageManagerProvider;
import com.facebook.oxygen.preloads.sdk.audit.contract.AuditDataContract;

/**
 * Used by client code to verify that the authority to which they're connecting
 * isn't spoofed by another package.
 */
public abstract class AuditDataApiValidator {

  private Context context;

  private String authority;

  private Provider<ErrorLogger> errorReporter;

  public AuditDataApiValidator(Context context, String authority) {
    this.context = context;
    this.authority = authority;
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
  }

  /**
   * Acquire a {@code ContentProviderClient}, ensuring that the authority is valid and the provider
   * isn't spoofed. Returns {@code null} if the provider isn't valid or {@code
   * ContentProviderClient} cannot be acquired. The returned {@code ContentProviderClient} is
   * unstable.
   */
  public ContentProviderClient openProvider() {
    // A client is acquired only after validation passes, using the provider authority derived from
    // the stored one.
    if (isValid()) {
      ContentProviderClient client = context.getContentResolver()
          .acquireUnstableContentProviderClient(AuditDataContract.getProviderAuthority(authority));
      if (client == null) {
        errorReporter.get().logWarning("AuditDataApiValidatorMISSING_PROVIDER",
            "Could not acquire AuditDataProvider.");
      }
      return client;
    } else {
      errorReporter.get().logWarning("AuditDataApiValidatorUNSAFE_PROVIDER",
          "Authority does not match package name and signature");
      return null;
    }
  }

  /**
   * Ensure the authority is attached to the expected package and prevent spoofing. Ensure the
   * package is signed with either: - The Platform Signature. - The signature of App Manager.
   *
   * @return true if package and signature are appropriate for the authority, and false otherwise.
   */
  protected boolean isValid() {
    PackageManager manager =
        PackageManagerProvider.getPackageManager(context,
            "is InjectableComponentWithoutContext, PackageManager injection requires context");
    // A missing PackageManager is handled the same as an authority that does not resolve.
    ProviderInfo info = manager != null ? manager.resolveContentProvider(
        AuditDataContract.getProviderAuthority(authority), 0) : null;
    if (info == null) {
      errorReporter.get().logWarning("AuditDataApiValidatorAUTHORITY_VERIFICATION",
          "Missing provider information");
      return false;
    }
    String packageName = info.packageName;
    // The provider must belong to the package whose name equals the authority string; any other
    // owner is refused.
    if (!authority.equals(packageName)) {
      errorReporter.get().logWarning("AuditDataApiValidatorAUTHORITY_VERIFICATION",
          "Invalid package name " + packageName);
      return false;
    }
    Signature authoritySignature =
        getPackageSignature(manager, packageName);
    // Return true if the package signature is the AppManager Signature or the Platform Signature.
    if (authoritySignature == null) {
      errorReporter.get().logWarning("AuditDataApiValidatorAUTHORITY_VERIFICATION",
          "Missing package signature");
      return false;
    } else if (authoritySignature.equals(SignatureSets.APP_MANAGER_SIGNATURE)) {
      return true;
    }

    Signature platformSignature =
        getPackageSignature(manager, "android");
    if (platformSignature == null) {
      errorReporter.get().logWarning("AuditDataApiValidatorAUTHORITY_VERIFICATION",
          "Missing platform signature");
      return false;
    }
    // Otherwise the provider package must share the signature of the "android" package.
    return platformSignature.equals(authoritySignature);
  }

  protected String getAuthority() {
    return authority;
  }

  @SuppressLint("PackageManagerGetSignatures")
  private static Signature getPackageSignature(PackageManager manager, String packageName) {
    try {
      PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      if (info == null) {
        return null;
      }
      Signature[] signatures = info.signatures;
      // Zero signers or several signers yield null, so a multi-signer package always fails
      // validation.
      if (signatures == null || 1 != signatures.length) {
        return null;
      }
      return signatures[0];
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
