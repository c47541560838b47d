/*
 * Checks SHA256withECDSA signatures against one configured public key. getPublicKey parses that
 * key from its X.509 encoding on first use and caches it for later calls.
 */
package com.facebook.oxygen.common.signing2;

import com.facebook.oxygen.common.signing.SignatureConfig;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Helper to verify an elliptic curve signature.
 */
public class EcdsaVerifier {
  public final SignatureConfig publicKeyData;
  private PublicKey publicKey;

  public static EcdsaVerifier forKeyData(SignatureConfig publicKeyData) {
    return new EcdsaVerifier(publicKeyData);
  }

  private EcdsaVerifier(SignatureConfig publicKeyData) {
    this.publicKeyData = publicKeyData;
  }

  public boolean verify(byte[] data, byte[] signature) throws InvalidKeyException,
          NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    // A missing key config fails as an IllegalStateException before any crypto work, separate from
    // the checked exceptions declared above.
    if (publicKeyData == null) {
      throw new IllegalStateException("Null public key data provided.");
    }

    // A new Signature for each call keeps concurrent verifications from sharing its mutable state.
    Signature sig = Signature.getInstance("SHA256withECDSA");
    sig.initVerify(getPublicKey());
    sig.update(data);
    return sig.verify(signature);
  }

  /**
   * Synchronized so that concurrent first calls parse the key only once and every caller sees the
   * cached result.
   */
  private synchronized PublicKey getPublicKey() throws
          NoSuchAlgorithmException, InvalidKeySpecException {
    if (publicKey == null) {
      // Recreate the public key from the encoded bytes.
      X509EncodedKeySpec x509Key = new X509EncodedKeySpec(publicKeyData.getPublicKeyBytes());
      KeyFactory keyFactory = KeyFactory.getInstance("EC");
      publicKey = keyFactory.generatePublic(x509Key);
    }

    return publicKey;
  }
}
