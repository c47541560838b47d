/*
 * Sets up the base SignatureVerifier with a fixed table that maps every first-party signature,
 * every dev-test signature and four single signatures to the value "*|all_packages|*". The
 * PackageManager comes from SystemServiceModule.
 */
package com.facebook.oxygen.appmanager.firstparty.settings;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

/**
 * A signature verifier for first-party modules.
 */
public class FirstPartySignatureVerifier extends SignatureVerifier {

  public static final FirstPartySignatureVerifier getInstance(InjectionContext injector, Object unused) {
    return new FirstPartySignatureVerifier(SystemServiceModule.getPackageManager(injector));
  }

  /**
   * A HashMultimap keyed by Signature stores a signature found in more than one set only once.
   * ImmutableMultimap.copyOf then makes the result unmodifiable.
   */
  private static Multimap<Signature, String> buildPackageSignatures() {
    final SetMultimap<Signature, String> builder =  HashMultimap.create();

    SignatureSets.putAllKeys(
        builder, SignatureSets.FIRST_PARTY_SIGNATURES,
        "*|all_packages|*");

    SignatureSets.putAllKeys(
        builder, SignatureSets.DEV_TEST_SIGNATURES,
        "*|all_packages|*");

    builder.put(
        SignatureSets.INSTALLED_APPS_SIGNATURE,
        "*|all_packages|*");

    builder.put(
        SignatureSets.APK_SIGNATURE,
        "*|all_packages|*");

    builder.put(
        SignatureSets.TSB_SIGNATURE,
        "*|all_packages|*");

    builder.put(
        SignatureSets.XAC_COMP_SIGNATURE,
        "*|all_packages|*");

    return ImmutableMultimap.copyOf(builder);
  }

  public FirstPartySignatureVerifier(PackageManager packageManager) {
    // The table is rebuilt for every instance, and getInstance creates a new verifier on each
    // call.
    super(buildPackageSignatures(), packageManager);
  }
}
