package com.facebook.oxygen.common.signing;

import android.util.Base64;

/** The public key a verifier checks signatures with, and the key id that picks it. */
public final class SignatureConfig {

  /**
   * The release key (EC P-256, X.509 encoded) with key id 0. The release server signs the SHA-256
   * digest of each apk with its private half.
   */
  public static final SignatureConfig DEFAULT =
      new SignatureConfig(
          0,
          "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErJxiBZrCVVFtfjPLK5dLTP7M/gvPjU921Hhi1OmmmD7BSYO32A8"
              + "XNo6d0t6zi7ABhNpmc2Lw9TuCc3TQtB5Gvg==");

  private final int keyId;
  private final String publicKey;

  SignatureConfig(int keyId, String publicKey) {
    this.keyId = keyId;
    this.publicKey = publicKey;
  }

  public int getKeyId() {
    return keyId;
  }

  public byte[] getPublicKeyBytes() {
    return Base64.decode(publicKey, Base64.DEFAULT);
  }
}
