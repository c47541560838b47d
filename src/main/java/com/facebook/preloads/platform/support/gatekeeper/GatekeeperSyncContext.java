/*
 * Implements ApiMethod for the gatekeeper sync: buildRequest turns the requested names into an
 * authorized POST, and parseResponse turns the server's JSON into a map from name to enabled.
 */
package com.facebook.preloads.platform.support.gatekeeper;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Asks the server for the values of the given gatekeepers. The answer names each one under
 * "gatekeepers" with a positive number (or true) for enabled; names it leaves out are not stored.
 */
public class GatekeeperSyncContext implements ApiMethod<List<String>, Map<String, Boolean>> {

    public static final GatekeeperSyncContext createInstance(InjectionContext context, Object obj) {
        return new GatekeeperSyncContext();
    }

    @Override
    public ApiRequest buildRequest(List<String> names) {
        // Names go as one JSON array string, so ["a","b"] is sent as query=["a","b"].
        return new ApiRequest.Builder()
                .setMethod(ApiRequest.Method.POST)
                .setPath("mobile_gatekeepers")
                .addParam("query", new JSONArray(names).toString())
                .setRequiresAuth(true)
                .build();
    }

    @Override
    public Map<String, Boolean> parseResponse(List<String> names, ApiResult result) {
        Map<String, Boolean> values = new HashMap<>();
        JSONObject gatekeepers = result.getJson().optJSONObject("gatekeepers");
        // No "gatekeepers" object, or a value of another type there, yields an empty map rather
        // than an error.
        if (gatekeepers == null) {
            return values;
        }
        // Keys come from the answer, not from the requested names.
        for (Iterator<String> it = gatekeepers.keys(); it.hasNext(); ) {
            String name = it.next();
            Object value = gatekeepers.opt(name);
            // Only true or a number whose int part is positive counts as on: 1 and 2.7 give true,
            // while 0, 0.9 and the string "1" give false.
            values.put(name, Boolean.TRUE.equals(value) || (value instanceof Number && ((Number) value).intValue() > 0));
        }
        return values;
    }
}
