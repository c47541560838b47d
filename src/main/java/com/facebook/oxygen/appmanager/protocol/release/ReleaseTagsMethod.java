/*
 * Builds an authenticated mobile_release_updates request that names one package and version code
 * and asks only for the tags field. The returned tags array is then copied into an immutable list
 * of strings.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseTagsRequest;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;

/**
 * Asks mobile_release_updates for the tags of one release; no "tags" array gives no tags.
 */
public class ReleaseTagsMethod implements ApiMethod<ReleaseTagsRequest, ImmutableList<String>> {
  @Override
  public ApiRequest buildRequest(ReleaseTagsRequest request) {
    // The version code goes as its decimal text; for example, 1234 is sent as "1234".
    return new ApiRequest.Builder()
        .setPath(ProtocolConstants.Method.MOBILE_RELEASE_UPDATES)
        .addParam(ProtocolConstants.Request.PACKAGE_NAME, request.packageName)
        .addParam(ProtocolConstants.Request.VERSION, Integer.toString(request.versionCode))
        .addParam("fields", "tags")
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public ImmutableList<String> parseResponse(ReleaseTagsRequest request, ApiResult result) {
    JSONArray tags = result.getJson().optJSONArray("tags");
    ImmutableList.Builder<String> values = ImmutableList.builder();
    // Checking for null in the loop condition means an absent array skips the loop and an empty
    // list comes back. Tags keep the server's order and are read with optString.
    for (int i = 0; tags != null && i < tags.length(); i++) {
      values.add(tags.optString(i));
    }
    return values.build();
  }
}
