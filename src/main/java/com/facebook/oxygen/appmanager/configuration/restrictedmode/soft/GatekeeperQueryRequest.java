/*
 * Adapts one gatekeeper lookup to the ApiMethod interface. buildRequest turns a gatekeeper name
 * into an authenticated call to the mobile_gatekeepers path, and parseResponse turns the JSON
 * reply into a Boolean.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode.soft;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

/**
 * Queries a given gatekeeper.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class GatekeeperQueryRequest implements ApiMethod<String, Boolean> {

  /**
   * Stateless, so a new instance is returned on each call and the injector is not used.
   */
  public static final GatekeeperQueryRequest create(
      InjectionContext injector, Object unused) {
    return new GatekeeperQueryRequest();
  }

  @Override
  public ApiRequest buildRequest(String gk) {
    ApiRequest.Builder builder = new ApiRequest.Builder();
    builder.setPath("mobile_gatekeepers");
    builder.addParam("query", gk);
    // Sends the name together with its digest from HashUtil.sha1 as a second parameter.
    builder.addParam("query_hash", HashUtil.sha1(gk));
    builder.setRequiresAuth(true);
    return builder.build();
  }

  @Override
  public Boolean parseResponse(String s, ApiResult result) {
    // e.g. { "result" : 1 }
    return result.getJson().optInt("result", 0) > 0;
  }
}
