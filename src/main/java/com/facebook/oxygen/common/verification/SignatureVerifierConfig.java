package com.facebook.oxygen.common.verification;

/** Settings of a signature check that can be switched off remotely. */
public interface SignatureVerifierConfig {
  boolean isKillSwitchEnabled();
}
