// Stand-in for the maker's secure intents library: checks that an activity's caller is trusted.
package com.facebook.secure.trustedapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.facebook.secure.trustedapp.exception.MultipleSignatureException;
import com.facebook.secure.trustedapp.exception.PackageInfoNullException;
import com.facebook.secure.trustedapp.exception.PackageNameNotFoundException;
import com.facebook.secure.trustedapp.exception.SignatureNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Trusts the package that started an activity (for result) when it is signed like this app, or
 * when it is one of the listed packages and carries the signature given with them. Failures to
 * identify the caller throw SecurityException subclasses.
 */
public class TrustedCallerVerifier {

  private final boolean trustSameSignature;
  private final List<Signature> signatures;
  private final List<Collection<String>> packageNames;

  private TrustedCallerVerifier(Builder builder) {
    this.trustSameSignature = builder.trustSameSignature;
    this.signatures = new ArrayList<>(builder.signatures);
    this.packageNames = new ArrayList<>(builder.packageNames);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /** @param context the activity whose caller is checked */
  public boolean verify(Context context, Intent intent) {
    if (!(context instanceof Activity)) {
      throw new PackageNameNotFoundException("Caller can only be read from an activity");
    }
    String caller = ((Activity) context).getCallingPackage();
    if (caller == null) {
      throw new PackageNameNotFoundException("No calling package");
    }
    Signature callerSignature = signatureOf(context, caller);
    if (trustSameSignature
        && callerSignature.equals(signatureOf(context, context.getPackageName()))) {
      return true;
    }
    for (int i = 0; i < signatures.size(); i++) {
      if (packageNames.get(i).contains(caller) && signatures.get(i).equals(callerSignature)) {
        return true;
      }
    }
    return false;
  }

  private static Signature signatureOf(Context context, String packageName) {
    PackageInfo info;
    try {
      info = context.getPackageManager()
          .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
    } catch (PackageManager.NameNotFoundException e) {
      throw new PackageNameNotFoundException("Package not found: " + packageName);
    }
    if (info == null) {
      throw new PackageInfoNullException("No package info: " + packageName);
    }
    SigningInfo signingInfo = info.signingInfo;
    Signature[] signers = signingInfo == null ? null : signingInfo.getApkContentsSigners();
    if (signers == null || signers.length == 0) {
      throw new SignatureNotFoundException("No signature: " + packageName);
    }
    if (signers.length > 1) {
      throw new MultipleSignatureException("More than one signer: " + packageName);
    }
    return signers[0];
  }

  /** Collects what to trust. */
  public static class Builder {
    private boolean trustSameSignature;
    private final List<Signature> signatures = new ArrayList<>();
    private final List<Collection<String>> packageNames = new ArrayList<>();

    public Builder trustSameSignature() {
      trustSameSignature = true;
      return this;
    }

    public Builder trustPackages(Signature signature, Collection<String> packages) {
      signatures.add(signature);
      packageNames.add(packages);
      return this;
    }

    public TrustedCallerVerifier build() {
      return new TrustedCallerVerifier(this);
    }
  }
}
