/*
 * Checks that the calling package may use the Neko Direct API by running two SignatureVerifiers
 * built from one signature-to-package map. When an override signature is present, the map holds
 * that signature paired with a single wildcard package entry. Otherwise it pairs the primary
 * signature with DebugFlags.ALLOWED_PACKAGE and with "com.facebook.mobilehome". verify runs both
 * checks in turn.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.ImmutableMultimap;

/**
 * Verifies whether calling package is allowed to call the API.
 */
public class NekoDirectVerifier {
  private final SignatureVerifier signatureVerifier;
  private final SignatureVerifier packageVerifier;

  public static final NekoDirectVerifier create(InjectionContext injector, Object value) {
    return new NekoDirectVerifier(SystemServiceModule.getPackageManager(injector));
  }

  public NekoDirectVerifier(
      PackageManager packageManager) {
    ImmutableMultimap<Signature, String> signatureMap = buildSignatureMap();
    // signatureVerifier takes the inverted map (package to signature) together with
    // VERIFICATION_NAME, while packageVerifier takes the map as built. Both therefore enforce the
    // same pairs.
    this.signatureVerifier =
        new SignatureVerifier(SdkConstants.VERIFICATION_NAME, signatureMap.inverse(), packageManager);
    this.packageVerifier = new SignatureVerifier(signatureMap,
        packageManager);
  }

  public void verify() {
    // verify returns nothing, so a rejection can only surface as an exception. The package check
    // runs only if the signature check returns normally.
    this.signatureVerifier.verify();
    this.packageVerifier.verify();
  }

  static ImmutableMultimap<Signature, String> buildSignatureMap() {
    // An override signature grants access to all packages signed with it.
    return AppSignatures.OVERRIDE_SIGNATURE != null
        ? ImmutableMultimap.of(
        new Signature(AppSignatures.OVERRIDE_SIGNATURE),
        "*|all_packages|*")
        : ImmutableMultimap.of(
        AppSignatures.primarySignature,
        DebugFlags.ALLOWED_PACKAGE,
        AppSignatures.primarySignature,
        "com.facebook.mobilehome");
  }
}
