/*
 * Builds an authenticated request for the me node with the given access token, asking only for
 * is_trusted_dogfooder, and reads that flag back as a Boolean.
 */
package com.facebook.oxygen.appmanager.sso.method;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

/** Asks the server whether the user of an access token is a trusted dogfooder. */
public class TrustedDogfooderMethod implements ApiMethod<Secret, Boolean> {

  /**
   * The injector and extra argument are ignored; each call returns a new instance, which holds no
   * state.
   */
  public static final TrustedDogfooderMethod create(InjectionContext injector, Object unused) {
    return new TrustedDogfooderMethod();
  }

  @Override
  public ApiRequest buildRequest(Secret accessToken) {
    return new ApiRequest.Builder()
        .setPath("me")
        .addParam("fields", "is_trusted_dogfooder")
        .setAccessToken(accessToken)
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public Boolean parseResponse(Secret accessToken, ApiResult result) {
    // A missing field counts as false, so a reply without the flag never marks the user as
    // trusted.
    return result.getJson().optBoolean("is_trusted_dogfooder", false);
  }
}
