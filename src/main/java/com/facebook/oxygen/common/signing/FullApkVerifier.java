/*
 * Verifies a file against the default key data and reports the FULL signature type.
 */
package com.facebook.oxygen.common.signing;

import com.facebook.oxygen.common.verification.ExternalSignatureType;

public final class FullApkVerifier extends AbstractSignatureVerifier {

  public FullApkVerifier() {
    super(SignatureConfig.DEFAULT, "Full apk external signature");
  }

  @Override
  public ExternalSignatureType getSignatureType() {
    return ExternalSignatureType.FULL;
  }

  /**
   * Never kill-switched.
   */
  @Override
  public boolean isKillSwitchEnabled() {
    return false;
  }
}
