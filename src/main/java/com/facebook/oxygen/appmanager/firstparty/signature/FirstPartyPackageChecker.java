package com.facebook.oxygen.appmanager.firstparty.signature;

import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.util.digest.HashUtil;

/**
 * Tells whether a signature hash (as PackageEnumerator.getSignatureHash gives it: the certificate's
 * SHA-1, Base64) belongs to a first-party app.
 */
public class FirstPartyPackageChecker {
  /**
   * Signature hashes of the headset home and system packages, whose settings change as a group.
   * The hashes are not part of this source; until they are filled in, each is empty.
   */
  public static final String HOME_SIGNATURE = "";
  public static final String SYSTEM_SIGNATURE = "";

  public static final FirstPartyPackageChecker create(InjectionContext injector, Object unused) {
    return new FirstPartyPackageChecker();
  }

  public boolean isFirstPartySignature(String signatureHash) {
    if (signatureHash == null) {
      return false;
    }
    for (Signature signature : SignatureSets.FIRST_PARTY_SIGNATURES) {
      if (signatureHash.equals(HashUtil.sha1Base64(signature.toByteArray()))) {
        return true;
      }
    }
    return false;
  }
}
