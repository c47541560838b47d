package com.facebook.oxygen.common.signing;

import com.facebook.oxygen.common.signing.payload.SignatureBlock;
import com.facebook.oxygen.common.verification.ExternalSignatureType;
import com.facebook.oxygen.common.verification.VerificationResult;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

/**
 * A single {@code SignatureVerifier} is a single implementation of a scheme for verifying data
 * against a signature.
 */
public interface SignatureVerifier {

  /** Returns the key data associated with this signature. */
  SignatureConfig getConfig();

  /** Returns the external signature type that this verifier is intended to verify. */
  ExternalSignatureType getSignatureType();

  /** Returns whether this verifier should be skipped on the basis that it is kill-switched. */
  boolean isKillSwitchEnabled();

  /**
   * Verify the provided file against the supplied signatures.
   *
   * @param file The file to verify.
   * @param signatureBlock The signature to check.
   * @return An appropriate VerificationResult instance.
   */
  VerificationResult verify(File file, SignatureBlock signatureBlock)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
          InvalidKeySpecException;
}
