package com.facebook.oxygen.common.signing.registry;

import android.annotation.SuppressLint;

import com.facebook.oxygen.common.signing.SignatureVerifier;
import com.facebook.oxygen.common.signing.VerifierKey;
import com.facebook.oxygen.common.signing.payload.SignatureBlock;
import com.facebook.oxygen.common.verification.VerificationResult;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Map;

/** Tracks and returns the appropriate signature verifier instance that corresponds to a payload. */
public class VerifierRegistry {

  /**
   * Keyed by algorithm id and key id; at most one verifier per pair.
   */
  private final Map<VerifierKey, SignatureVerifier> verifiers;

  /**
   * ImmutableMap.Builder.build throws IllegalArgumentException when two verifiers map to the same
   * key.
   */
  private VerifierRegistry(Collection<SignatureVerifier> verifiers) {
    ImmutableMap.Builder<VerifierKey, SignatureVerifier> builder = ImmutableMap.builder();
    for (SignatureVerifier verifier : verifiers) {
      builder.put(VerifierKey.fromVerifier(verifier), verifier);
    }
    this.verifiers = builder.build();
  }

  /**
   * Returns whether the provided signature and its payload is supported by the registry, i.e. does
   * the registry contain a verifier that can verify it.
   *
   * @param sig The input signature payload.
   * @return True if the signature is supported and verification can be attempted.
   */
  public boolean isSupported(SignatureBlock sig) {
    // A kill-switched verifier counts as unsupported, matching the failure verify returns.
    SignatureVerifier verifier = verifiers.get(VerifierKey.of(sig.algorithmId, sig.keyId));
    return verifier != null && !isKillSwitched(verifier);
  }

  /**
   * Verifies the target with the verifier matching the signature, or returns a failure if none is
   * found or its kill-switch is enabled.
   *
   * @param targetFile The target to verify.
   * @param sig The input signature payload.
   * @return A {@link VerificationResult} representing the state of the verification.
   * @throws IOException If the target file is invalid.
   * @throws InvalidKeyException If the provided key is invalid.
   * @throws NoSuchAlgorithmException If the provided algorithm is not supported.
   * @throws SignatureException If there's an issue with the provided signature.
   * @throws InvalidKeySpecException If the key payload is invalid
   */
  public VerificationResult verify(File targetFile, SignatureBlock sig)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
          InvalidKeySpecException {
    // Both failure cases return a result rather than throwing; only the chosen verifier's own
    // verify can throw.
    SignatureVerifier verifier = verifiers.get(VerifierKey.of(sig.algorithmId, sig.keyId));
    if (verifier == null) {
      return VerificationResult.formattedFailure(
          "Unable to find suitable verifier for algId %d keyId %d", sig.algorithmId, sig.keyId);
    }

    if (isKillSwitched(verifier)) {
      return VerificationResult.formattedFailure(
          "Verifier (algId %d keyId %d) kill-switch is enabled", sig.algorithmId, sig.keyId);
    }

    return verifier.verify(targetFile, sig);
  }

  /**
   * Check for whether or not the provided verifier should be considered disabled. Any exception
   * will result in this method returning false.
   */
  @SuppressLint("CatchGeneralException")
  public static boolean isKillSwitched(SignatureVerifier verifier) {
    // A check that throws is treated as not kill-switched, so verification goes ahead.
    try {
      return verifier.isKillSwitchEnabled();
    } catch (Exception e) {
      return false;
    }
  }

  /** Builder class. */
  public static class Builder {

    /**
     * A set, so adding an equal verifier again has no effect; distinct verifiers sharing a key
     * fail in build.
     */
    ImmutableSet.Builder<SignatureVerifier> verifiers;

    public Builder() {
      this.verifiers = new ImmutableSet.Builder<>();
    }

    public Builder add(SignatureVerifier verifier) {
      this.verifiers.add(verifier);
      return this;
    }

    /**
     * Later add calls still reach this builder but not a registry already built.
     */
    public VerifierRegistry build() {
      return new VerifierRegistry(this.verifiers.build());
    }
  }
}
