/*
 * Fetching a carrier's zero-rating token means calling an authenticated API method with the fields
 * of a TokenRequest as parameters. The JSON reply is then turned into a ZeroToken. TokenMethod
 * only builds the request and passes the reply's JSON through; ZeroToken.fromJson does all the
 * parsing.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating.api;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroToken;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiMethodCaller;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the app's server (mobile_release_updates, field zero_token) for the carrier's token. */
public class TokenFetcher {
  private final Provider<ApiMethodCaller> apiMethodCaller;

  public static final TokenFetcher create(InjectionContext injector, Object unused) {
    return new TokenFetcher(injector);
  }

  TokenFetcher(InjectionContext injector) {
    // The field holds a Provider, and get is called on each fetch rather than once here.
    apiMethodCaller =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.apiMethodCallerId, injector);
  }

  /** A reply that is no token throws JSONException. */
  public ZeroToken fetch(TokenRequest request) throws IOException, JSONException {
    return ZeroToken.fromJson(apiMethodCaller.get().execute(new TokenMethod(), request));
  }

  private static class TokenMethod implements ApiMethod<TokenRequest, JSONObject> {
    @Override
    public ApiRequest buildRequest(TokenRequest request) {
      // The two booleans are sent as the strings "true" or "false".
      return new ApiRequest.Builder()
          .setPath(ProtocolConstants.Method.MOBILE_RELEASE_UPDATES)
          .addParam("fields", "zero_token")
          .addParam("token_hash", request.tokenHash)
          .addParam("reason", request.reason)
          .addParam("fast_token", Boolean.toString(request.fastToken))
          .addParam("backup_rules", Boolean.toString(request.backupRules))
          .setRequiresAuth(true)
          .build();
    }

    @Override
    public JSONObject parseResponse(TokenRequest request, ApiResult result) {
      // The reply is not checked here; a reply without zero_token fails later in
      // ZeroToken.fromJson with JSONException.
      return result.getJson();
    }
  }
}
