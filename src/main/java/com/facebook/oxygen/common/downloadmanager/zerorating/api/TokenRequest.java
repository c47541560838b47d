package com.facebook.oxygen.common.downloadmanager.zerorating.api;

/**
 * A zero-rating token request: whether the fast token and the backup rules are wanted, the hash
 * of the token held now, and why a new one is asked for.
 */
public class TokenRequest {
  public final boolean fastToken;
  public final boolean backupRules;
  public final String tokenHash;
  public final String reason;

  public TokenRequest(boolean fastToken, boolean backupRules, String tokenHash, String reason) {
    this.fastToken = fastToken;
    this.backupRules = backupRules;
    this.tokenHash = tokenHash;
    this.reason = reason;
  }
}
