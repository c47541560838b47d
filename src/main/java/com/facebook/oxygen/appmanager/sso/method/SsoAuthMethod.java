package com.facebook.oxygen.appmanager.sso.method;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

import org.json.JSONObject;

/**
 * Trades the access token an SSO app shared for a session of the app manager's own: the server
 * answers with the token's user id ("uid") and a new access token ("access_token").
 */
public class SsoAuthMethod implements ApiMethod<Secret, SsoAuthResult> {

  public static final SsoAuthMethod create(InjectionContext injector, Object unused) {
    return new SsoAuthMethod();
  }

  @Override
  public ApiRequest buildRequest(Secret accessToken) {
    return new ApiRequest.Builder()
        .setPath("appmanager_sso_session")
        .setMethod(ApiRequest.Method.POST)
        .setAccessToken(accessToken)
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public SsoAuthResult parseResponse(Secret accessToken, ApiResult result) {
    JSONObject json = result.getJson();
    return new SsoAuthResult(
        json.optString("uid", null),
        Secret.fromStringTransitional(json.optString("access_token", null)));
  }
}
