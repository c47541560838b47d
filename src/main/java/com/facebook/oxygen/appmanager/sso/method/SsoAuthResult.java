package com.facebook.oxygen.appmanager.sso.method;

import com.facebook.preloads.platform.common.secret.Secret;

/** The app manager's own session for an employee: the server's user id and access token. */
public class SsoAuthResult {
  public final String uid;
  public final Secret accessToken;

  public SsoAuthResult(String uid, Secret accessToken) {
    this.uid = uid;
    this.accessToken = accessToken;
  }
}
