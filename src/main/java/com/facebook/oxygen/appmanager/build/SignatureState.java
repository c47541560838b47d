package com.facebook.oxygen.appmanager.build;

import com.facebook.oxygen.appmanager.build.flags.DevSignatureFlags;

/**
 * Holds and exposes the build time flags and the detected signature type for AppManager.
 */
public class SignatureState {
  /**
   * Copied once from the build flags when the class loads, so none of these values change at
   * runtime.
   */
  private static final boolean enabled = DevSignatureFlags.ENABLED;
  private static final boolean debugEnabled = DevSignatureFlags.DEBUG_ENABLED;
  private static final boolean verified = DevSignatureFlags.VERIFIED;
  private static final boolean debugMode = DevSignatureFlags.DEBUG_MODE;

  // Defaults to the new signature until detection sets another type.
  private static volatile SignatureType signatureType = SignatureType.NEW_SIGNATURE;

  /**
   * Returns the build time enabled flag.
   */
  public static boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns true if the detected signature is the old signature, and false otherwise.
   */
  public static boolean isOldSignature() {
    // Only OLD_SIGNATURE gives true, so before detection runs the default NEW_SIGNATURE makes this
    // false.
    return (signatureType == SignatureType.OLD_SIGNATURE);
  }

  /**
   * Returns the build time verified flag.
   */
  public static boolean isVerified() {
    return verified;
  }

  /**
   * Returns the build time debug flag.
   */
  public static boolean isDebugMode() {
    return debugMode;
  }

  /**
   * Returns the signature-type that was detected by {@link SignatureTypeDetector}.
   */
  public static SignatureType getSignatureType() {
    return signatureType;
  }

  /**
   * Sets the signature-type.
   */
  static void setSignatureType(SignatureType sType) {
    // Package-private, so only code in this package can change the type. The volatile field makes
    // the write visible to readers on other threads.
    signatureType = sType;
  }
}
