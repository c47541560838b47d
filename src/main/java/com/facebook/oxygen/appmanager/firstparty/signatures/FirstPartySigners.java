package com.facebook.oxygen.appmanager.firstparty.signatures;

import com.facebook.oxygen.common.signatures.SignatureSets;

/**
 * Signature hashes of the family's signing certificate, as releases and installed packages report
 * them (the URL-safe Base64 SHA-1 of the certificate, no padding). The family has one certificate,
 * the project's own (SignatureSets.FIRST_PARTY_SIGNATURES; CERTIFICATE is its hex, as a Signature
 * is built from it).
 */
public final class FirstPartySigners {
  /** The family's certificate, as hex. */
  public static final String CERTIFICATE = SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next().toCharsString();
  /** The certificate that signs the app manager and its installer. */
  public static final String SELF_SIGNATURE = "7_g7vQGAJd1XKmz5GxxkJKiJf_w";
  /** The certificate that signs first-party apps. */
  public static final String FIRST_PARTY_SIGNATURE = SELF_SIGNATURE;
  /** The certificate that signs the platform packages. */
  public static final String SIGNATURE = SELF_SIGNATURE;

  private FirstPartySigners() {}
}
