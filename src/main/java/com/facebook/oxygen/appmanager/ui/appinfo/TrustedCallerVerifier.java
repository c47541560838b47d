package com.facebook.oxygen.appmanager.ui.appinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.common.signatures.SignatureSets;

/**
 * Trusts the app that started an activity when it is signed like this app, or when it is a
 * first-party package signed with a first-party signature. A caller that cannot be identified is
 * not trusted.
 */
public class TrustedCallerVerifier {
  private final com.facebook.secure.trustedapp.TrustedCallerVerifier verifier;

  public static final TrustedCallerVerifier create(InjectionContext injector, Object unused) {
    return new TrustedCallerVerifier();
  }

  TrustedCallerVerifier() {
    com.facebook.secure.trustedapp.TrustedCallerVerifier.Builder builder =
        com.facebook.secure.trustedapp.TrustedCallerVerifier.newBuilder().trustSameSignature();
    for (Signature signature : SignatureSets.FIRST_PARTY_SIGNATURES) {
      builder.trustPackages(signature, FirstPartyPackages.firstPartyPackages);
    }
    verifier = builder.build();
  }

  public boolean isTrustedCaller(Intent intent, Activity activity) {
    try {
      return verifier.verify(activity, intent);
    } catch (SecurityException e) {
      return false;
    }
  }
}
