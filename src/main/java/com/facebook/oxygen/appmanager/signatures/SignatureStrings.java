package com.facebook.oxygen.appmanager.signatures;

/**
 * The signing certificates, as hex, that AppSignatures turns into Signatures. The certificates are
 * not part of this source; until they are filled in, each is empty, so its Signature matches no
 * installed app and every check against it fails. The primary one is the family's, the project's
 * own certificate (CertificateStrings.FAMILY).
 */
final class SignatureStrings {
  static final String PRIMARY = com.facebook.oxygen.common.signatures.CertificateStrings.FAMILY;
  static final String SECONDARY = "";
  static final String TERTIARY = "";

  private SignatureStrings() {}
}
