package com.facebook.oxygen.common.signing;

/** Uniquely identify a signature verifier. */
public class VerifierKey {
  public final int algorithmId;
  public final int keyId;

  /**
   * Equality and hashing use both ids; instances are created only through of and fromVerifier.
   */
  private VerifierKey(int algorithmId, int keyId) {
    this.algorithmId = algorithmId;
    this.keyId = keyId;
  }

  /** Return a new key instance. */
  public static VerifierKey of(int algId, int keyId) {
    return new VerifierKey(algId, keyId);
  }

  /**
   * Return a new key instance based on the identifiers represented by the provided {@code
   * SignatureVerifier}.
   */
  public static VerifierKey fromVerifier(SignatureVerifier verifier) {
    // Taking the algorithm id from the signature type and the key id from the config lets registry
    // lookups use a parsed block's two ids.
    return new VerifierKey(
        verifier.getSignatureType().signatureAlgorithm, verifier.getConfig().getKeyId());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes, not instanceof.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    VerifierKey key = (VerifierKey) o;
    return algorithmId == key.algorithmId && keyId == key.keyId;
  }

  @Override
  public int hashCode() {
    // Example: algorithmId 1, keyId 2 gives (17*31+1)*31+2 = 16370.
    int result = 17;
    result = 31 * result + algorithmId;
    result = 31 * result + keyId;
    return result;
  }
}
