package com.facebook.oxygen.appmanager.firstparty.signatures;

/**
 * Signature hashes of the family's signing certificates, as releases and installed packages report
 * them. The hashes are not part of this source; until they are filled in, each is empty, so no
 * release or package is taken for one signed by these certificates.
 */
public final class FirstPartySigners {
  /** The certificate that signs the app manager and its installer. */
  public static final String SELF_SIGNATURE = "";
  /** The certificate that signs first-party apps. */
  public static final String FIRST_PARTY_SIGNATURE = "";
  /** The certificate that signs the platform packages. */
  public static final String SIGNATURE = "";

  private FirstPartySigners() {}
}
