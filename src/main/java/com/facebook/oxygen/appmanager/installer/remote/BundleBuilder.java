/*
 * Collects install options into a Bundle: two signature byte arrays and a package name. A null
 * signature removes its key, so a later null clears an earlier value. build returns a new Bundle
 * copied from the builder's, so later setter calls leave bundles that were already built
 * unchanged.
 */
package com.facebook.oxygen.appmanager.installer.remote;

import android.os.Bundle;

public class BundleBuilder {
  private final Bundle bundle;

  public BundleBuilder() {
    bundle = new Bundle();
  }

  public BundleBuilder setOzoneSignature(byte[] ozoneSignatureHash) {
    if (ozoneSignatureHash == null) {
      bundle.remove("ozone_signature");
    } else {
      bundle.putByteArray("ozone_signature", ozoneSignatureHash);
    }

    return this;
  }

  public BundleBuilder setFullApkHashSignature(byte[] apkSignature) {
    if (apkSignature == null) {
      bundle.remove("full_apk_hash_signature");
    } else {
      bundle.putByteArray("full_apk_hash_signature", apkSignature);
    }

    return this;
  }

  public BundleBuilder setPackageName(String packageName) {
    // Unlike the signature setters, a null package name is stored as a null entry rather than
    // removing the key.
    bundle.putString("package_name", packageName);

    return this;
  }

  public Bundle build() {
    return new Bundle(bundle);
  }
}
