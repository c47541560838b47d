/*
 * Injection module that supplies the SignatureVerifier. create() pulls the PackageManager and the
 * VR signature config from the injection context, then delegates to createVerifier.
 */
package com.facebook.oxygen.appmanager.thirdparty.verification;

import android.content.pm.PackageManager;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.oxygen.appmanager.common.verification.VrSignatureVerifierConfig;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;

/**
 * Injection module providing the {@link SignatureVerifier}
 */
public class ThirdPartyFilterModule extends InjectionModule {
  public static final SignatureVerifier create(
      InjectionContext injectionContext2,
      Object _ignoredRequestingClass) {

    return createVerifier(
        SystemServiceModule.getPackageManager(injectionContext2),
        VrSignatureVerifierConfig.getInstance(injectionContext2));
  }

  /**
   * Construct a {@link SignatureVerifier}.
   */
  static SignatureVerifier createVerifier(
      PackageManager packageManager,
      VrSignatureVerifierConfig signatureConfig) {

    return new SignatureVerifier(packageManager, signatureConfig);
  }
}
