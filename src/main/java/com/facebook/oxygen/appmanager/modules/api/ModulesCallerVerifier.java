/*
 * Builds the SignatureVerifier used by the modules API from the system PackageManager and a fixed
 * table. The table maps each accepted package signature to one shared entry string. It covers the
 * app and system signature sets plus three single signatures. HashMultimap drops duplicate pairs,
 * and the result is copied into an immutable multimap before it reaches the base class.
 */
package com.facebook.oxygen.appmanager.modules.api;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;

public class ModulesCallerVerifier extends SignatureVerifier {

  public static final ModulesCallerVerifier create(InjectionContext context, Object cls) {
    return new ModulesCallerVerifier(
        SystemServiceModule.getPackageManager(context));
  }

  private static ImmutableMultimap<Signature, String> buildSignatureMap() {
    HashMultimap<Signature, String> multimap = HashMultimap.create();
    SignatureSets.putAllKeys(multimap, SignatureSets.APP_SIGNATURES, "*|all_packages|*");
    SignatureSets.putAllKeys(multimap, SignatureSets.SYSTEM_SIGNATURES, "*|all_packages|*");
    multimap.put(SignatureSets.INSTALLER_SIGNATURE, "*|all_packages|*");
    multimap.put(SignatureSets.STORE_SIGNATURE, "*|all_packages|*");
    multimap.put(SignatureSets.TOOL_SIGNATURE, "*|all_packages|*");
    return ImmutableMultimap.copyOf(multimap);
  }

  public ModulesCallerVerifier(PackageManager pm) {
    super(buildSignatureMap(), pm);
  }
}
