/*
 * Builds the caller allow-list for the redirect provider. One first-party signing certificate is
 * mapped to two content provider authorities, the redirect authority and the SDK authority. That
 * map and the system PackageManager are passed to the base SignatureVerifier when each instance is
 * constructed.
 */
package com.facebook.oxygen.appmanager.devex.ui.about.provider;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.firstparty.signatures.FirstPartySigners;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class RedirectSignatureVerifier extends SignatureVerifier {
  /**
   * A HashMultimap keeps both authorities under one key, because two Signature objects built from
   * the same certificate are equal. A plain Map would let the second put replace the first.
   */
  static Multimap<Signature, String> buildSignatureMap() {
    Multimap<Signature, String> signatureMap = HashMultimap.create();

    signatureMap.put(new Signature(FirstPartySigners.CERTIFICATE), redirectAuthority);
    signatureMap.put(new Signature(FirstPartySigners.CERTIFICATE), sdkAuthority);

    return signatureMap;
  }

  /**
   * The class is initialised before any constructor runs, so these fields are set by the time
   * buildSignatureMap reads them.
   */
  private static final String redirectAuthority = SdkConstants.BASE_AUTHORITY + ".redirect";
  private static final String sdkAuthority = SdkConstants.SDK_AUTHORITY;

  public RedirectSignatureVerifier(PackageManager packageManager) {
    super(buildSignatureMap(), packageManager);
  }

  public static final RedirectSignatureVerifier create(
      final InjectionContext injectionContext2, Object obj) {
    return new RedirectSignatureVerifier(SystemServiceModule.getPackageManager(
        injectionContext2));
  }
}
