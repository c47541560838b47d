/*
 * Base for verifiers that check a file against a signature block. It hashes the whole file with
 * SHA-256 and passes the digest, together with the block's keyBytes, to settings, an EcdsaVerifier
 * built from the config. The outcome becomes a success or a failure result, while I/O and crypto
 * errors propagate as exceptions. Subclasses must supply the signature type and the kill-switch
 * state.
 */
package com.facebook.oxygen.common.signing;

import com.facebook.oxygen.common.signing2.EcdsaVerifier;
import com.facebook.oxygen.common.signing.digest.FileDigester;
import com.facebook.oxygen.common.signing.payload.SignatureBlock;
import com.facebook.oxygen.common.verification.VerificationResult;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

/** An abstract implementation of a {@link SignatureVerifier}. */
public abstract class AbstractSignatureVerifier implements SignatureVerifier {

  /**
   * Used only to word the failure message.
   */
  private final String description;
  private final EcdsaVerifier settings;
  private final FileDigester digester;

  /**
   * Create a new verifier responsible for verifying a specific type of payload.
   *
   * @param config The configuration.
   * @param description A human-readable description of the data that is being verified.
   */
  AbstractSignatureVerifier(SignatureConfig config, String description) {
    // Built once from the config; getConfig returns its publicKeyData.
    this.settings = EcdsaVerifier.forKeyData(config);
    this.description = description;
    this.digester = FileDigester.create("SHA-256");
  }

  @Override
  public final SignatureConfig getConfig() {
    return settings.publicKeyData;
  }

  @Override
  public VerificationResult verify(File file, SignatureBlock signatureBlock)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
          InvalidKeySpecException {
    if (matchesDigest(file, signatureBlock)) {
      return VerificationResult.success();
    } else {
      return VerificationResult.formattedFailure("%s check failed.", description);
    }
  }

  private boolean matchesDigest(File file, SignatureBlock signatureBlock)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
          InvalidKeySpecException {
    // The whole file is read, so cost grows with file size, and a missing file throws an
    // IOException.
    byte[] digest = digester.digest(file);
    return settings.verify(digest, signatureBlock.keyBytes);
  }
}
