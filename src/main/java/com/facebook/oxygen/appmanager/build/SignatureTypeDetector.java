package com.facebook.oxygen.appmanager.build;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.packageguard.PackageManagerProvider;
import com.facebook.oxygen.common.signatures.SignatureSets;

/**
 * A class to detect whether the signature for this build is the old, the new
 * or the update-only signature, or none of them.
 */
public class SignatureTypeDetector {
  /**
   * Reads the signature of this package and detects if it is the old, new or update-only
   * signature. If it is none of them, it sets the type to UNKNOWN.
   */
  public static void detectSignatureType(Context context) {
    // The provider is given a stated reason because this static call runs before injection is
    // available.
    final PackageManager pm = PackageManagerProvider.getPackageManager(context,
        "is in static call, runs before injection and checks self-package");

    final PackageInfo info;
    String packageName = context.getPackageName();
    try {
      // GET_SIGNATURES is needed to fill info.signatures; without it the array is null and
      // detection would always end as unknown.
      info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      DebugLogger.error("SignatureTypeDetector", "Failed to retrieve package info for installer.", e);
      SignatureState.setSignatureType(SignatureType.UNKNOWN_SIGNATURE);
      return;
    }

    if (info.signatures == null) {
      DebugLogger.error("SignatureTypeDetector",
          "No signatures detected. Defaulting to unknown signature type.");
      SignatureState.setSignatureType(SignatureType.UNKNOWN_SIGNATURE);
      return;
    } else if (info.signatures.length != 1) {
      // Only a single signer can be matched, so a package signed by two or more keys becomes
      // unknown instead of being matched on its first key.
      DebugLogger.error("SignatureTypeDetector",
          "Multiple signatures detected. Defaulting to unknown signature type.");
      SignatureState.setSignatureType(SignatureType.UNKNOWN_SIGNATURE);
      return;
    }

    final Signature signature = info.signatures[0];

    // The checks run in order and the first match wins, so a signature equal to several entries
    // gets the earliest type.
    if (SignatureSets.OLD_DEBUG_SIGNATURE.equals(signature)) {
      SignatureState.setSignatureType(SignatureType.OLD_SIGNATURE);
    } else if (SignatureSets.NEW_DEBUG_SIGNATURE.equals(signature)) {
      SignatureState.setSignatureType(SignatureType.NEW_SIGNATURE);
    } else if (SignatureSets.UPDATE_ONLY_SIGNATURE.equals(signature)) {
      SignatureState.setSignatureType(SignatureType.UPDATE_ONLY_SIGNATURE);
    } else {
      DebugLogger.error("SignatureTypeDetector",
          "Unrecognized debug signature. Defaulting to unknown signature type.");
      SignatureState.setSignatureType(SignatureType.UNKNOWN_SIGNATURE);
    }
  }

}
