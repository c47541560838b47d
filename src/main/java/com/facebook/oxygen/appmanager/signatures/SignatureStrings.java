package com.facebook.oxygen.appmanager.signatures;

/**
 * The signing certificates, as hex, that AppSignatures turns into Signatures. The certificates are
 * not part of this source; until they are filled in, each is empty, so its Signature matches no
 * installed app and every check against it fails.
 */
final class SignatureStrings {
  static final String PRIMARY = "";
  static final String SECONDARY = "";
  static final String TERTIARY = "";

  private SignatureStrings() {}
}
