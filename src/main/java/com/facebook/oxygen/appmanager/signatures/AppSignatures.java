package com.facebook.oxygen.appmanager.signatures;

import android.content.pm.Signature;

/**
 * A collection of application signatures that App Manager recognizes
 */
public final class AppSignatures {

  public static final String primaryPackageName = SignatureStrings.PRIMARY;
  /**
   * Signature(String) parses hex text, so a non-hex constant fails when this class is first
   * loaded.
   */
  public static final Signature primarySignature = new Signature(primaryPackageName);

  public static final String secondaryPackageName = SignatureStrings.SECONDARY;
  public static final Signature secondarySignature = new Signature(secondaryPackageName);

  /**
   * A certificate (hex) that a test build may trust for every package instead of the primary one;
   * null keeps the primary signature.
   */
  public static final String OVERRIDE_SIGNATURE = null;

  public AppSignatures() {}

  /**
   * Unlike the other two, no Signature is built from this one.
   */
  public static final String tertiaryPackageName = SignatureStrings.TERTIARY;
}
