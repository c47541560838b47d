/*
 * Implements ApiMethod for the SSO token request. buildRequest makes an authenticated call to the
 * release updates method that asks only for the token field. parseResponse reads t1 and t2 from
 * the returned JSON into a StringPair. Neither method uses its Void argument.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.sso.StringPair;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

import org.json.JSONObject;

/**
 * Asks mobile_release_updates for the native SSO token pair (t1, t2) of the device session.
 */
public class AppInfoMethod implements ApiMethod<Void, StringPair> {
  @Override
  public ApiRequest buildRequest(Void ignored) {
    return new ApiRequest.Builder()
        .setPath(ProtocolConstants.Method.MOBILE_RELEASE_UPDATES)
        .addParam("fields", ProtocolConstants.GraphApiFields.NATIVE_SSO_TOKENS)
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public StringPair parseResponse(Void ignored, ApiResult result) {
    JSONObject json = result.getJson();
    // A missing t1 or t2 becomes null, not an empty string, so the pair can hold one token, both
    // or neither.
    return new StringPair(json.optString("t1", null), json.optString("t2", null));
  }
}
