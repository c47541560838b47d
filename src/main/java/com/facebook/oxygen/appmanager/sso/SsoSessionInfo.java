package com.facebook.oxygen.appmanager.sso;

import com.facebook.preloads.platform.common.secret.Secret;

/**
 * Session info fetched from an SSO package: the package name, the user id and
 * the access token.
 */
class SsoSessionInfo {
  /**
   * Fields are not checked here. The fetcher only builds one with a non-empty user id and token.
   */
  public final String packageName;

  public final String userId;
  public final Secret accessToken;

public SsoSessionInfo(
    String packageName,
    String userId,
    Secret accessToken) {
  this.packageName = packageName;
  this.userId = userId;
  this.accessToken = accessToken;
}
}
