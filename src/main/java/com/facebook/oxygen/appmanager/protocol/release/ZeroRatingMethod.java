/*
 * Sends the request's packages as one JSON-encoded parameter on an authenticated
 * mobile_release_updates call. The zero_rated_packages array in the reply is collected into an
 * immutable list.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.protocol.common.ZeroRatingRequest;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks mobile_release_updates which of the given packages are zero rated; no
 * "zero_rated_packages" array gives none.
 */
public class ZeroRatingMethod implements ApiMethod<ZeroRatingRequest, ImmutableList<String>> {
  @Override
  public ApiRequest buildRequest(ZeroRatingRequest request) {
    // The packages are serialised into a single JSON object text, so the whole set travels in one
    // parameter value.
    return new ApiRequest.Builder()
        .setPath(ProtocolConstants.Method.MOBILE_RELEASE_UPDATES)
        .addParam("zero_rating_packages", new JSONObject(request.getPackages()).toString())
        .addParam("fields", "zero_rated_packages")
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public ImmutableList<String> parseResponse(ZeroRatingRequest request, ApiResult result) {
    JSONArray packages = result.getJson().optJSONArray("zero_rated_packages");
    ImmutableList.Builder<String> values = ImmutableList.builder();
    // A missing array gives an empty list rather than null; entries keep the order of the server's
    // array.
    for (int i = 0; packages != null && i < packages.length(); i++) {
      values.add(packages.optString(i));
    }
    return values.build();
  }
}
