/*
 * Builds an authenticated request to mobile_release_updates that selects only the update-interval
 * field, then reads that one field back from the JSON reply as an integer.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

/**
 * Asks mobile_release_updates for the device's update interval, in minutes.
 */
public class DeviceCountMethod implements ApiMethod<Void, Integer> {
  @Override
  public ApiRequest buildRequest(Void ignored) {
    return new ApiRequest.Builder()
        .setPath(ProtocolConstants.Method.MOBILE_RELEASE_UPDATES)
        .addParam("fields", ProtocolConstants.GraphApiFields.UPDATE_INTERVAL)
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public Integer parseResponse(Void ignored, ApiResult result) {
    // optInt gives 0 when the field is missing or not a number, so callers cannot tell an absent
    // interval from a zero one.
    return result.getJson().optInt(ProtocolConstants.GraphApiFields.UPDATE_INTERVAL);
  }
}
