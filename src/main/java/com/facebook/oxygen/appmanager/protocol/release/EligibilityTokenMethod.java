/*
 * Builds an authenticated mobile_release_updates request whose fields selection comes from the
 * injected query builder for the given token parameters. The whole JSON reply then goes to
 * EligibilityToken.fromJson.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenParams;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

/**
 * Asks mobile_release_updates for an eligibility token; null when the server sends none.
 */
public class EligibilityTokenMethod implements ApiMethod<TokenParams, EligibilityToken> {
  /**
   * Turns each TokenParams into the fields string, so this class never holds the query text
   * itself.
   */
  private final ReleaseQueryBuilder queryBuilder;

  public EligibilityTokenMethod(ReleaseQueryBuilder queryBuilder) {
    this.queryBuilder = queryBuilder;
  }

  @Override
  public ApiRequest buildRequest(TokenParams params) {
    return new ApiRequest.Builder()
        .setPath(ProtocolConstants.Method.MOBILE_RELEASE_UPDATES)
        .addParam("fields", queryBuilder.buildEligibilityTokenQuery(params))
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public EligibilityToken parseResponse(TokenParams params, ApiResult result) {
    // The params are not used when parsing; all reading of the JSON, including the case with no
    // token, is left to fromJson.
    return EligibilityToken.fromJson(result.getJson());
  }
}
