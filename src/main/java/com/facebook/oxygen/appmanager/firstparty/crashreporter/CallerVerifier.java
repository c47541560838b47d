/*
 * Builds a signature verifier whose allow-list maps every key in
 * SignatureSets.FIRST_PARTY_SIGNATURES to the single entry "*|all_packages|*". It hands that list,
 * with the system PackageManager, to SignatureVerifier, which performs the caller checks.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

/**
 * Verifier of caller clients based on the possible signature that has potential to call
 * FirstPartyCrashReporterProvider (e.g first party SDKs).
 */
public class CallerVerifier extends SignatureVerifier {

  /**
   * Factory used by the injector. The second argument is ignored, and the PackageManager comes
   * from SystemServiceModule.
   */
  public static final CallerVerifier newInstance(InjectionContext injector, Object unused) {
    return new CallerVerifier(SystemServiceModule.getPackageManager(injector));
  }

  private static Multimap<Signature, String> buildAllowedSignatures() {
    HashMultimap<Signature, String> allowedSignatures = HashMultimap.create();

    SignatureSets.putAllKeys(
      allowedSignatures,
      SignatureSets.FIRST_PARTY_SIGNATURES,
      "*|all_packages|*"
    );

    // The mutable HashMultimap is copied into an ImmutableMultimap, so the allow-list given to the
    // superclass cannot change after construction.
    return ImmutableMultimap.copyOf(allowedSignatures);
  }

  public CallerVerifier(PackageManager packageManager) {
    super(buildAllowedSignatures(), packageManager);
  }
}
