/*
 * Builds an authenticated mobile_release_device request that carries the hash of the app list the
 * device holds and asks for both the contract and the managed-app fields. Parsing accepts a reply
 * missing either part. An absent contract becomes an empty object, so every contract field falls
 * back to its default, and an absent app array gives an empty list.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.firstparty.config.model.FirstPartyEntry;
import com.facebook.oxygen.appmanager.protocol.common.FirstPartyInfo;
import com.facebook.oxygen.appmanager.protocol.common.StringHolder;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.GraphApiFields.CONTRACT_NODE;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the hash of the managed app list the device holds and reads back the device's contract
 * (name, uuid, whether it needs FBNS) with the current list and its hash.
 */
public class FirstPartyReportMethod implements ApiMethod<StringHolder, FirstPartyInfo> {
  @Override
  public ApiRequest buildRequest(StringHolder hash) {
    // The parameter key is the same CONTRACT_NODE key that parseResponse later reads the server's
    // hash from.
    return new ApiRequest.Builder()
        .setPath(ProtocolConstants.Method.MOBILE_RELEASE_DEVICE)
        .addParam(CONTRACT_NODE.MANAGED_APPS_HASH, hash.getValue())
        .addParam("fields", ProtocolConstants.GraphApiFields.CONTRACT + ","
            + ProtocolConstants.GraphApiFields.MANAGED_APPS)
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public FirstPartyInfo parseResponse(StringHolder hash, ApiResult result) {
    JSONObject json = result.getJson();
    JSONObject contract = json.optJSONObject(ProtocolConstants.GraphApiFields.CONTRACT);
    // An empty object keeps the optX reads below free of null checks; name, uuid and hash then
    // come back null and needsFbns false.
    if (contract == null) {
      contract = new JSONObject();
    }
    JSONArray apps = json.optJSONArray(ProtocolConstants.GraphApiFields.MANAGED_APPS);
    ImmutableList.Builder<FirstPartyEntry> entries = ImmutableList.builder();
    // The null check sits in the loop condition, so a missing array means zero passes. Each
    // element becomes a FirstPartyEntry built from its string form, in server order.
    for (int i = 0; apps != null && i < apps.length(); i++) {
      entries.add(new FirstPartyEntry(apps.optString(i)));
    }
    // The returned hash is the one inside the contract, not the hash that was sent, so callers get
    // the server's current value.
    return new FirstPartyInfo(
        contract.optString(CONTRACT_NODE.NAME, null),
        contract.optString(CONTRACT_NODE.UUID, null),
        contract.optBoolean(CONTRACT_NODE.NEEDS_FBNS),
        entries.build(),
        contract.optString(CONTRACT_NODE.MANAGED_APPS_HASH, null));
  }
}
